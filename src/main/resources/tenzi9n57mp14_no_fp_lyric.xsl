<?xml version="1.0" encoding="UTF-8"?>
<!-- Same tree as tenzi9n57mp14_lyric.xsl: MoveDirectionToRight changes only the Java-side order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="tenzi9n57mp14_lyric.xsl"/>
</xsl:stylesheet>
