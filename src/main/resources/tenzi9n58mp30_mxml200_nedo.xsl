<?xml version="1.0" encoding="UTF-8"?>
<!-- Same tree as tenzi9n57mp26_lyric_voice_dia2.xsl, for MusicXML 2.0 in the ElvaVo voice path. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="tenzi9n57mp26_lyric_voice_dia2.xsl"/>
</xsl:stylesheet>
