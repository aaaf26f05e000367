package com.telroria.xtat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What program 001 makes of errors, warnings and RPC calls in a trace: the chain that Main runs,
 * on content.trc and rpc-call.trc.
 */
public class TraceContentTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static String xml;

  @BeforeClass
  public static void analyse() throws Exception {
    System.setProperty("tvdxtat.home", ProgramRun.home().getPath());
    TraceConfig config = TraceConfig.getInstance();
    File xmlFile = folder.newFile("content.xml");
    File html = folder.newFile("content.html");
    TraceFileReader.parseFile(config, "src/test/resources/content.trc");
    assertTrue(TraceFileReader.writeXmlReport(config, xmlFile.getPath()));
    assertTrue(TraceFileReader.applyStylesheet(config, xmlFile.getPath(), html.getPath()));
    xml = ProgramRun.read(xmlFile);
  }

  @Test
  public void errorsLandInTheirCursors() {
    assertTrue(xml, xml.contains("<line><![CDATA[SELECT ename FROM emp]]></line>"));
    int select = xml.indexOf("<line><![CDATA[SELECT ename FROM emp]]></line>");
    assertTrue(xml, xml.indexOf("<error>1403</error>", select) > select);
    // the CLOSE line after the PARSE ERROR block is no SQL of the failed statement
    assertTrue(xml, xml.contains("<sql>\n<line><![CDATA[select * from nosuch]]></line>\n</sql>\n<errors>\n<error>942</error>"));
    assertFalse(xml, xml.contains("hash_value='942'"));
  }

  @Test
  public void dumpLinesBecomeWarnings() {
    assertTrue(xml, xml.contains("<warning>maximum trace file size exceeded, expect missing data</warning>"));
    assertTrue(xml, xml.contains("<warning>trace file continued from another trace file, expect missing data</warning>"));
  }

  @Test
  public void rpcCallCursorStatisticsAreNotNegative() {
    int call = xml.indexOf("<cursor id='1' depth='0' uid='unknown' type='CALL'>");
    assertTrue(xml, call >= 0);
    String cursor = xml.substring(call, xml.indexOf("</cursor>", call));
    assertTrue(cursor, cursor.contains("<current_statistics>\n<statistic call='Parse' misses='0' count='0' cpu='0' elapsed='0'"));
    assertTrue(cursor, cursor.contains("<statistic call='Execute' misses='0' count='1' cpu='1500' elapsed='2300'"));
    assertFalse(cursor, cursor.contains("='-"));
    assertEquals(-1, xml.indexOf("cpu='-"));
  }

  @Test
  public void rpcCallWithOnlyDirectChildrenGetsCurrentStatistics() throws Exception {
    TraceConfig config = TraceConfig.getInstance();
    File rpcXml = folder.newFile("rpc-call.xml");
    TraceFileReader.parseFile(config, "src/test/resources/rpc-call.trc");
    assertTrue(TraceFileReader.writeXmlReport(config, rpcXml.getPath()));
    String report = ProgramRun.read(rpcXml);
    int call = report.indexOf("<cursor id='1' depth='0' uid='unknown' type='CALL'>");
    assertTrue(report, call >= 0);
    String cursor = report.substring(call, report.indexOf("</cursor>", call));
    // the UPDATE is attached straight to the open call: execute cpu 3000 less its 1500
    assertTrue(cursor, cursor.contains("<current_statistics>\n<statistic call='Parse' misses='0' count='0' cpu='0'"));
    assertTrue(cursor, cursor.contains("<statistic call='Execute' misses='0' count='1' cpu='1500' elapsed='1600'"));
    assertTrue(cursor, cursor.contains("<event name='recursive statements' elapsed='2000'>"));
  }
}
