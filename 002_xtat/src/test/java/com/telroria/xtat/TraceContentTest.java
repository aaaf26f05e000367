package com.telroria.xtat;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What program 002 makes of errors, warnings, clock steps and late session lines in a trace: the
 * chain that Main runs, on content.trc.
 */
public class TraceContentTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static String xml;

  @BeforeClass
  public static void analyse() throws Exception {
    System.setProperty("tvdxtat.home", ProgramRun.home().getPath());
    Config config = Config.getInstance();
    File xmlFile = folder.newFile("content.xml");
    File html = folder.newFile("content.html");
    TraceFileParser.parseTraceFile(config, "src/test/resources/content.trc");
    assertTrue(TraceFileParser.writeXmlFile(config, xmlFile.getPath()));
    assertTrue(TraceFileParser.transformTrace(config, xmlFile.getPath(), html.getPath()));
    xml = ProgramRun.read(xmlFile);
  }

  @Test
  public void errorsLandInTheirCursors() {
    int select = xml.indexOf("<line><![CDATA[SELECT ename FROM emp]]></line>");
    assertTrue(xml, select >= 0);
    assertTrue(xml, xml.indexOf("<error>1403</error>", select) > select);
    assertTrue(xml, xml.contains("<sql>\n<line><![CDATA[select * from nosuch]]></line>\n</sql>\n<errors>\n<error>942</error>"));
  }

  @Test
  public void periodWarnings() {
    assertTrue(xml, xml.contains("<warning>The trace file has exceeded the maximum size. Expect missing data.</warning>"));
    assertTrue(xml, xml.contains("<warning>The trace file continued from another trace file. Expect missing data.</warning>"));
    assertTrue(xml, xml.contains("<warning>Clock going backwards detected. Expect wrong timing information.</warning>"));
    assertTrue(xml, xml.contains("<warning>Questionable elapsed times detected. Expect wrong timing information.</warning>"));
  }

  @Test
  public void clientDriverAndContainerIdAfterBinds() {
    // both lines follow a BINDS block and hold for the cursors parsed after them
    assertTrue(xml, xml.contains("<client_driver><![CDATA[jdbcthin]]></client_driver>\n"
        + "<container_id><![CDATA[3]]></container_id>\n<sql>\n<line><![CDATA[UPDATE t SET x = 1]]></line>"));
    assertTrue(xml, xml.contains("<bind  nr='1' datatype='NUMBER'><![CDATA[\"10\"]]></bind>"));
  }
}
