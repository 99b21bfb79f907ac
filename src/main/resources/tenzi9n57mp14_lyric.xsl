<?xml version="1.0" encoding="UTF-8"?>
<!-- MusicXML (score-partwise) to braille-score, melody format: each measure holds its attribute
     elements, then righthand and lefthand, each with one melody of the whole measure content.
     No indentation (the JDK serializer would break "<key>0<natural>2</natural></key>"); the Java
     reads the first child of a direction as text, so a direction holding elements starts with a
     newline. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="xml" encoding="UTF-8"/>
<xsl:strip-space elements="*"/>

<xsl:template match="/">
  <braille-score>
    <xsl:apply-templates select="score-partwise"/>
  </braille-score>
</xsl:template>

<xsl:template match="score-partwise">
  <!-- an empty or missing title keeps a blank text, into which ChangeTitle writes the file name -->
  <xsl:choose>
    <xsl:when test="movement-title">
      <title><xsl:value-of select="movement-title"/><xsl:if test="normalize-space(movement-title) = ''"><xsl:text> </xsl:text></xsl:if></title>
    </xsl:when>
    <xsl:when test="work/work-title">
      <title><xsl:value-of select="work/work-title"/><xsl:if test="normalize-space(work/work-title) = ''"><xsl:text> </xsl:text></xsl:if></title>
    </xsl:when>
    <xsl:otherwise><title><xsl:text> </xsl:text></title></xsl:otherwise>
  </xsl:choose>
  <part-list>
    <xsl:for-each select="part-list/score-part">
      <score-part id="{@id}">
        <part-name><xsl:value-of select="part-name"/></part-name>
        <xsl:copy-of select="part-abbreviation"/>
        <xsl:for-each select="score-instrument[instrument-name != '']">
          <score-instrument>
            <xsl:copy-of select="instrument-name"/>
          </score-instrument>
        </xsl:for-each>
      </score-part>
    </xsl:for-each>
  </part-list>
  <xsl:for-each select="part">
    <part id="{@id}">
      <xsl:apply-templates select="measure"/>
    </part>
  </xsl:for-each>
</xsl:template>

<!-- measure head: number, new line / new page marks, attribute elements -->
<xsl:template name="measure-head">
  <xsl:attribute name="number"><xsl:value-of select="@number"/></xsl:attribute>
  <xsl:if test="print/@new-system = 'yes'">
    <xsl:attribute name="num-line">0</xsl:attribute>
  </xsl:if>
  <xsl:if test="print/@new-page = 'yes'">
    <xsl:attribute name="num-page">0</xsl:attribute>
  </xsl:if>
  <xsl:apply-templates select="attributes" mode="head"/>
  <!-- the first measure of a part always has an attribute -->
  <xsl:if test="not(preceding-sibling::measure) and not(attributes)">
    <attribute/>
  </xsl:if>
</xsl:template>

<xsl:template match="measure">
  <measure>
    <xsl:call-template name="measure-head"/>
    <righthand>
      <melody>
        <xsl:apply-templates select="*"/>
      </melody>
    </righthand>
    <lefthand>
      <melody>
        <xsl:choose>
          <xsl:when test="../measure/attributes/staves[. != '1']">
            <xsl:apply-templates select="*"/>
          </xsl:when>
          <xsl:otherwise>
            <dummy/>
          </xsl:otherwise>
        </xsl:choose>
      </melody>
    </lefthand>
  </measure>
</xsl:template>

<!-- attributes (in the measure head) -->
<xsl:template match="attributes" mode="head">
  <attribute>
    <xsl:copy-of select="divisions"/>
    <xsl:apply-templates select="key"/>
    <xsl:apply-templates select="time[beats]"/>
    <xsl:copy-of select="staves[. != '1']"/>
    <xsl:apply-templates select="clef"/>
    <xsl:for-each select="measure-style/multiple-rest">
      <multiple-rest><xsl:value-of select="."/></multiple-rest>
    </xsl:for-each>
    <xsl:apply-templates select="staff-details"/>
  </attribute>
</xsl:template>

<!-- key: the fifths as text; after a cancel to no key, the number of naturals -->
<xsl:template match="key">
  <key>
    <xsl:copy-of select="@number"/>
    <xsl:value-of select="fifths"/>
    <xsl:apply-templates select="cancel"/>
  </key>
</xsl:template>

<!-- a cancel to no key: the number of naturals -->
<xsl:template match="cancel">
  <xsl:if test="../fifths = 0">
    <xsl:call-template name="natural"/>
  </xsl:if>
</xsl:template>

<xsl:template name="natural">
  <natural><xsl:value-of select="translate(., '-', '')"/></natural>
</xsl:template>

<xsl:template match="time">
  <time>
    <xsl:copy-of select="@number"/>
    <beats number="{beats}"/>
    <beat-type number="{beat-type}"/>
  </time>
</xsl:template>

<xsl:template match="clef">
  <clef>
    <xsl:copy-of select="@number"/>
    <xsl:value-of select="sign"/>
  </clef>
</xsl:template>

<!-- measure content, in document order -->
<xsl:template match="backup | forward">
  <xsl:copy>
    <xsl:copy-of select="duration"/>
  </xsl:copy>
</xsl:template>

<xsl:template match="harmony">
  <xsl:copy-of select="."/>
</xsl:template>

<xsl:template match="barline">
  <xsl:for-each select="ending[@type = 'start']">
    <ending number="{@number}"/>
  </xsl:for-each>
  <xsl:if test="bar-style | repeat">
    <!-- a repeat sign stands for its bar line in braille -->
    <barline>
      <xsl:for-each select="bar-style[not(../repeat)]">
        <xsl:element name="{.}"/>
      </xsl:for-each>
      <xsl:for-each select="repeat">
        <xsl:element name="repeat-{@direction}"/>
      </xsl:for-each>
    </barline>
  </xsl:if>
</xsl:template>

<!-- directions become melody children -->
<xsl:template match="direction">
  <xsl:apply-templates select="direction-type/*"/>
</xsl:template>

<xsl:template match="words">
  <xsl:if test="normalize-space(.) != ''">
    <word-full>
      <xsl:copy-of select="@font-style | @default-y"/>
      <xsl:value-of select="."/>
    </word-full>
  </xsl:if>
</xsl:template>

<xsl:template match="direction-type/dynamics">
  <dynamics>
    <xsl:for-each select="*">
      <xsl:element name="{name()}"/>
    </xsl:for-each>
    <xsl:call-template name="direction-place"/>
  </dynamics>
</xsl:template>

<!-- offset and staff of the direction: dropped in the melody format -->
<xsl:template name="direction-place"/>

<xsl:template match="pedal">
  <xsl:if test="@type = 'stop' or @type = 'change'">
    <pedal-stop/>
  </xsl:if>
  <xsl:if test="@type = 'start' or @type = 'change'">
    <pedal-start/>
  </xsl:if>
</xsl:template>

<xsl:template match="wedge">
  <xsl:if test="@type != 'continue'">
    <direction>
      <xsl:text>&#10;</xsl:text>
      <wedge type="{@type}"/>
      <xsl:call-template name="direction-place"/>
    </direction>
  </xsl:if>
</xsl:template>

<xsl:template match="metronome">
  <metronome>
    <xsl:copy-of select="beat-unit | beat-unit-dot | per-minute"/>
  </metronome>
</xsl:template>

<!-- notes: pitch and notations unwrapped -->
<xsl:template match="note">
  <note>
    <xsl:apply-templates select="*" mode="note"/>
  </note>
</xsl:template>

<xsl:template match="grace | chord | duration | tie | voice | type | dot | accidental | stem | staff | beam" mode="note">
  <xsl:copy-of select="."/>
</xsl:template>

<xsl:template match="rest" mode="note">
  <rest/>
</xsl:template>

<xsl:template match="pitch" mode="note">
  <xsl:copy-of select="step | alter | octave"/>
</xsl:template>

<!-- an unpitched note keeps the marker; its display position is read as step and octave -->
<xsl:template match="unpitched" mode="note">
  <unpitched/>
  <xsl:for-each select="display-step">
    <step><xsl:value-of select="."/></step>
  </xsl:for-each>
  <xsl:for-each select="display-octave">
    <octave><xsl:value-of select="."/></octave>
  </xsl:for-each>
</xsl:template>

<xsl:template match="time-modification" mode="note">
  <time-modification><xsl:value-of select="actual-notes"/></time-modification>
</xsl:template>

<xsl:template match="notations" mode="note">
  <xsl:copy-of select="tuplet | slur | articulations | technical | ornaments | fermata | arpeggiate | dynamics | glissando | slide"/>
  <!-- tremolos in the shapes the Java reads, with the strokes: a single one as an articulation,
       a two-note one as tremolo-start in its first note -->
  <xsl:for-each select="ornaments/tremolo[not(@type) or @type = 'single']">
    <articulations tremolo-type="tremolo-single"><tremolo-single><xsl:value-of select="."/></tremolo-single></articulations>
  </xsl:for-each>
  <xsl:for-each select="ornaments/tremolo[@type = 'start']">
    <tremolo-start><xsl:value-of select="."/></tremolo-start>
  </xsl:for-each>
</xsl:template>

<!-- MultiPart reads the first text of every lyric, so lyrics without text are dropped -->
<xsl:template match="lyric[text != '']" mode="note">
  <lyric number="1">
    <xsl:copy-of select="@number"/>
    <xsl:copy-of select="text[. != '']"/>
  </lyric>
</xsl:template>

<!-- everything else is dropped -->
<xsl:template match="*"/>
<xsl:template match="*" mode="note"/>

</xsl:stylesheet>
