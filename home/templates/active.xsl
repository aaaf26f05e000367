<?xml version="1.0" encoding="UTF-8"?>
<!-- Active report: an HTML page whose sections the reader opens and closes. Each element with
     child elements is a section; every element shows its attributes and text, SQL lines kept as
     lines. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta charset="UTF-8"/>
        <title>Trace file analysis</title>
        <style>
          body { font-family: sans-serif; font-size: 13px; }
          details, div.element { margin-left: 1.5em; }
          span.name { font-weight: bold; color: #036; }
          span.attribute { color: #555; margin-left: 0.8em; }
          pre { margin: 0; font-family: monospace; }
        </style>
      </head>
      <body>
        <h1>Trace file analysis</h1>
        <xsl:apply-templates select="*"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <details open="open">
      <summary><xsl:call-template name="head"/></summary>
      <xsl:call-template name="text"/>
      <xsl:apply-templates select="*"/>
    </details>
  </xsl:template>

  <xsl:template match="*[not(*)]">
    <div class="element">
      <xsl:call-template name="head"/>
      <xsl:call-template name="text"/>
    </div>
  </xsl:template>

  <xsl:template name="head">
    <span class="name"><xsl:value-of select="name()"/></span>
    <xsl:for-each select="@*">
      <span class="attribute"><xsl:value-of select="name()"/>=<xsl:value-of select="."/></span>
    </xsl:for-each>
  </xsl:template>

  <xsl:template name="text">
    <xsl:for-each select="text()[normalize-space()]">
      <pre><xsl:value-of select="."/></pre>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
