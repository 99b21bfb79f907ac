package galrerix;

// The score that owns the Part → Measure → Hand → Melody → Note hierarchy; Part only holds it.
class Score {
}
