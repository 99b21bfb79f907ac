<?xml version="1.0" encoding="UTF-8"?>
<!-- The final pass of galrerix.Main: an identity copy that puts the children of note, attributes,
     direction and barline into the order of the MusicXML 2.0 DTD. Children of other names keep
     their order after the known ones. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:strip-space elements="*"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="note">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:apply-templates select="grace|cue"/>
      <xsl:apply-templates select="chord"/>
      <xsl:apply-templates select="pitch|unpitched|rest"/>
      <xsl:apply-templates select="duration"/>
      <xsl:apply-templates select="tie"/>
      <xsl:apply-templates select="instrument"/>
      <xsl:apply-templates select="footnote"/>
      <xsl:apply-templates select="level"/>
      <xsl:apply-templates select="voice"/>
      <xsl:apply-templates select="type"/>
      <xsl:apply-templates select="dot"/>
      <xsl:apply-templates select="accidental"/>
      <xsl:apply-templates select="time-modification"/>
      <xsl:apply-templates select="stem"/>
      <xsl:apply-templates select="notehead"/>
      <xsl:apply-templates select="staff"/>
      <xsl:apply-templates select="beam"/>
      <xsl:apply-templates select="notations"/>
      <xsl:apply-templates select="lyric"/>
      <xsl:apply-templates select="*[not(contains(' grace cue chord pitch unpitched rest duration tie instrument footnote level voice type dot accidental time-modification stem notehead staff beam notations lyric ', concat(' ', local-name(), ' ')))]"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="attributes">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:apply-templates select="footnote"/>
      <xsl:apply-templates select="level"/>
      <xsl:apply-templates select="divisions"/>
      <xsl:apply-templates select="key"/>
      <xsl:apply-templates select="time"/>
      <xsl:apply-templates select="staves"/>
      <xsl:apply-templates select="part-symbol"/>
      <xsl:apply-templates select="instruments"/>
      <xsl:apply-templates select="clef"/>
      <xsl:apply-templates select="staff-details"/>
      <xsl:apply-templates select="transpose"/>
      <xsl:apply-templates select="directive"/>
      <xsl:apply-templates select="measure-style"/>
      <xsl:apply-templates select="*[not(contains(' footnote level divisions key time staves part-symbol instruments clef staff-details transpose directive measure-style ', concat(' ', local-name(), ' ')))]"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="direction">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:apply-templates select="direction-type"/>
      <xsl:apply-templates select="offset"/>
      <xsl:apply-templates select="footnote"/>
      <xsl:apply-templates select="level"/>
      <xsl:apply-templates select="voice"/>
      <xsl:apply-templates select="staff"/>
      <xsl:apply-templates select="sound"/>
      <xsl:apply-templates select="*[not(contains(' direction-type offset footnote level voice staff sound ', concat(' ', local-name(), ' ')))]"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="barline">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:apply-templates select="bar-style"/>
      <xsl:apply-templates select="footnote"/>
      <xsl:apply-templates select="level"/>
      <xsl:apply-templates select="wavy-line"/>
      <xsl:apply-templates select="segno"/>
      <xsl:apply-templates select="coda"/>
      <xsl:apply-templates select="fermata"/>
      <xsl:apply-templates select="ending"/>
      <xsl:apply-templates select="repeat"/>
      <xsl:apply-templates select="*[not(contains(' bar-style footnote level wavy-line segno coda fermata ending repeat ', concat(' ', local-name(), ' ')))]"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
