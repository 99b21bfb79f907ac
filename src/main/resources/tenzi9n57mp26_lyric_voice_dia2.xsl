<?xml version="1.0" encoding="UTF-8"?>
<!-- MusicXML (score-partwise) to braille-score, voice format: each measure holds its attribute
     elements, an empty righthand and lefthand, and a tmp-melody with the whole measure content.
     Directions keep their offset and staff; a direction starts with a newline, as in the melody
     format. The rest as in the melody format. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="tenzi9n57mp14_lyric.xsl"/>

<xsl:template match="measure">
  <measure>
    <xsl:variable name="staves" select="(preceding-sibling::measure | .)/attributes/staves"/>
    <xsl:if test="$staves">
      <xsl:attribute name="staves"><xsl:value-of select="$staves[last()]"/></xsl:attribute>
    </xsl:if>
    <xsl:call-template name="measure-head"/>
    <righthand/>
    <lefthand/>
    <tmp-melody>
      <xsl:apply-templates select="*"/>
    </tmp-melody>
  </measure>
</xsl:template>

<xsl:template match="staff-details[@print-object = 'no']">
  <staff-details print-object="no"/>
</xsl:template>

<!-- a cancel before a new key: the naturals -->
<xsl:template match="cancel">
  <xsl:if test="../fifths != 0">
    <xsl:call-template name="natural"/>
  </xsl:if>
</xsl:template>

<xsl:template name="direction-place">
  <xsl:copy-of select="../../offset | ../../staff"/>
</xsl:template>

<xsl:template match="pedal">
  <xsl:if test="@type = 'stop' or @type = 'change'">
    <direction>
      <xsl:text>&#10;</xsl:text>
      <pedal-stop/>
      <xsl:call-template name="direction-place"/>
    </direction>
  </xsl:if>
  <xsl:if test="@type = 'start' or @type = 'change'">
    <direction>
      <xsl:text>&#10;</xsl:text>
      <pedal-start/>
      <xsl:call-template name="direction-place"/>
    </direction>
  </xsl:if>
</xsl:template>

</xsl:stylesheet>
