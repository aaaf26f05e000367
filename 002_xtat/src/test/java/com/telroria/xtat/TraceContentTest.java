package com.telroria.xtat;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What program 002 makes of errors, warnings, clock steps, waits, late session lines and calls
 * without a top-level parent in a trace: the chain that Main runs, on content.trc and small traces.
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
  public void periodBeginsAtTheEarliestCall() {
    // the wait stamped 10 s back started before the PARSE that first followed the timestamp line
    assertTrue(xml, xml.contains("<begin>1 Mar 2017 18:13:50.002</begin>\n<end>1 Mar 2017 18:14:00.001</end>"));
  }

  @Test
  public void waitHistogramAndDistribution() {
    // 2048 counts from 2048 on; at equal time the file with more waits comes first
    assertTrue(xml, xml.contains("<histogram>\n<bucket range='2048 &#8804; duration &#60; 4096' elapsed='4096' count='2'"));
    assertTrue(xml, xml.contains("<distribution count='2' limit='25'>\n<bucket file='1' count='2'"));
  }

  @Test(timeout = 60000)
  public void reportsWithoutTopLevelCalls() throws Exception {
    // recursive calls left waiting at depths 1 and 3 but not 2; then an error and a wait, no call
    String[] traces = {"PARSING IN CURSOR #1 len=8 dep=1 uid=0 oct=3 lid=0 tim=100 hv=11 ad='a1' sqlid='aaaaaaaaaaaa1'\n"
        + "select 1\nEND OF STMT\nPARSE #1:c=0,e=5,p=0,cr=0,cu=0,mis=0,r=0,dep=1,og=1,plh=0,tim=105\n"
        + "PARSING IN CURSOR #3 len=8 dep=3 uid=0 oct=3 lid=0 tim=110 hv=33 ad='a3' sqlid='aaaaaaaaaaaa3'\n"
        + "select 3\nEND OF STMT\nPARSE #3:c=0,e=5,p=0,cr=0,cu=0,mis=0,r=0,dep=3,og=1,plh=0,tim=115\n",
        "ERROR #5:err=1403 tim=200\nWAIT #5: nam='SQL*Net message from client' ela= 100 driver id=1 #bytes=1 p3=0 obj#=-1 tim=300\n"};
    Config config = Config.getInstance();
    for (int i = 0; i < traces.length; i++) {
      File trace = folder.newFile("calls" + i + ".trc");
      Files.write(trace.toPath(), traces[i].getBytes("UTF-8"));
      TraceFileParser.parseTraceFile(config, trace.getPath());
      File report = folder.newFile("calls" + i + ".xml");
      assertTrue(TraceFileParser.writeXmlFile(config, report.getPath()));
      assertTrue(ProgramRun.read(report), ProgramRun.read(report).contains("</tvdxtat>"));
    }
  }

  @Test
  public void clientDriverAndContainerIdAfterBinds() {
    // both lines follow a BINDS block and hold for the cursors parsed after them
    assertTrue(xml, xml.contains("<client_driver><![CDATA[jdbcthin]]></client_driver>\n"
        + "<container_id><![CDATA[3]]></container_id>\n<sql>\n<line><![CDATA[UPDATE t SET x = 1]]></line>"));
    assertTrue(xml, xml.contains("<bind  nr='1' datatype='NUMBER'><![CDATA[\"10\"]]></bind>"));
  }
}
