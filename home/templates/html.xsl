<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML report: one page that shows every element of the XML report with its attributes and
     text, nested as in the report; each SQL line stays a line of its own. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta charset="UTF-8"/>
        <title>Trace file analysis</title>
        <style>
          body { font-family: sans-serif; font-size: 13px; }
          div.element { margin-left: 1.5em; border-left: 1px solid #ccc; padding-left: 0.5em; }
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
    <div class="element">
      <span class="name"><xsl:value-of select="name()"/></span>
      <xsl:for-each select="@*">
        <span class="attribute"><xsl:value-of select="name()"/>=<xsl:value-of select="."/></span>
      </xsl:for-each>
      <xsl:for-each select="text()[normalize-space()]">
        <pre><xsl:value-of select="."/></pre>
      </xsl:for-each>
      <xsl:apply-templates select="*"/>
    </div>
  </xsl:template>
</xsl:stylesheet>
