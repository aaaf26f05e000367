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
 * What program 001 makes of errors, warnings, waits and RPC calls in a trace: the chain that Main
 * runs, on content.trc, rpc-call.trc and merge.trc.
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
  public void periodBeginsAtTheEarliestCall() {
    // the 4096 wait started before the PARSE that first followed the timestamp line 08:14:00
    assertTrue(xml, xml.contains("<begin>9 Apr 2009 08:13:59</begin>"));
  }

  @Test
  public void waitHistogramAndDistribution() {
    // 2048 counts from 2048 on; at equal time the file with more waits comes first
    assertTrue(xml, xml.contains("<histogram>\n<bucket range='2048 &#8805; duration &#60; 4096' elapsed='4096' count='2'"));
    assertTrue(xml, xml.contains("<distribution count='2' limit='25'>\n<bucket file='1' count='2'"));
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

  /** Runs Main's chain, parseFile then writeXmlReport, on a trace of src/test/resources. */
  private static String report(String trace) throws Exception {
    TraceConfig config = TraceConfig.getInstance();
    File xmlFile = folder.newFile(trace.replace(".trc", ".xml"));
    TraceFileReader.parseFile(config, "src/test/resources/" + trace);
    assertTrue(TraceFileReader.writeXmlReport(config, xmlFile.getPath()));
    return ProgramRun.read(xmlFile);
  }

  @Test
  public void mergedTwinsCountTheirChildrenOnce() throws Exception {
    String report = report("merge.trc");
    // the two runs of "begin a;" under one parent merge; each of their four children took 100
    assertTrue(report, report.contains("<children count='4' elapsed='400'"));
  }

  @Test
  public void rpcCallWithOnlyDirectChildrenGetsCurrentStatistics() throws Exception {
    String report = report("rpc-call.trc");
    int call = report.indexOf("<cursor id='1' depth='0' uid='unknown' type='CALL'>");
    assertTrue(report, call >= 0);
    String cursor = report.substring(call, report.indexOf("</cursor>", call));
    // the UPDATE is attached straight to the open call: execute cpu 3000 less its 1500
    assertTrue(cursor, cursor.contains("<current_statistics>\n<statistic call='Parse' misses='0' count='0' cpu='0'"));
    assertTrue(cursor, cursor.contains("<statistic call='Execute' misses='0' count='1' cpu='1500' elapsed='1600'"));
    assertTrue(cursor, cursor.contains("<event name='recursive statements' elapsed='2000'>"));
  }
}
