<?xml version="1.0" encoding="UTF-8"?>
<!-- Text report: every element of the XML report on a line of its own, indented by its depth,
     with its attributes and text; each SQL line stays a line of its own. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:text>Trace file analysis&#10;</xsl:text>
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <xsl:template match="*">
    <xsl:for-each select="ancestor::*"><xsl:text>  </xsl:text></xsl:for-each>
    <xsl:value-of select="name()"/>
    <xsl:for-each select="@*">
      <xsl:text> </xsl:text><xsl:value-of select="name()"/>='<xsl:value-of select="."/>'<xsl:text/>
    </xsl:for-each>
    <xsl:for-each select="text()[normalize-space()]">
      <xsl:text>: </xsl:text><xsl:value-of select="."/>
    </xsl:for-each>
    <xsl:text>&#10;</xsl:text>
    <xsl:apply-templates select="*"/>
  </xsl:template>
</xsl:stylesheet>
