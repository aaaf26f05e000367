/*
 * Runs Main in a child JVM on a fresh copy of session.trc and checks both outputs: the HTML report
 * for its markup and for SQL text from user and recursive statements, and the XML report for wait
 * events, cursor ids, binds, the execution plan, call statistics, session identity and transaction
 * counts.
 */
package com.telroria.xtat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EndToEndTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void htmlReportFromTrace() throws Exception {
    File dir = folder.getRoot();
    ProgramRun.trace(dir, "session.trc", "session.trc");
    // With -c no the XML report stays beside report.html as report.xml; otherwise the XML read
    // below would not exist.
    ProgramRun run = ProgramRun.run(dir, "-i", "session.trc", "-o", "report.html", "-c", "no");
    // The program's console output is the failure message, so a nonzero exit code shows why the
    // run failed.
    assertEquals(run.output, 0, run.exitCode);
    String html = ProgramRun.read(new File(dir, "report.html"));
    assertTrue(html, html.contains("<html>"));
    assertTrue(html, html.contains("WHERE e.deptno = :b1"));
    assertTrue(html, html.contains("select obj#,type#,ctime,mtime,stime,status from obj$"));

    String xml = ProgramRun.read(new File(dir, "report.xml"));
    // The fragments are matched literally, so attribute order, quote style and newlines between
    // elements are all part of what is checked.
    assertTrue(xml, xml.contains("<event name='db file sequential read' elapsed='8420' count='3'"));
    assertTrue(xml, xml.contains("<cursor id='2' hash_value='3958217345' sql_id='9babjv8yq8ru3'"));
    assertTrue(xml, xml.contains("<bind  nr='1' datatype='NUMBER'><![CDATA[\"10\"]]></bind>"));
    assertTrue(xml, xml.contains("<execution_plan incomplete='false' goal='ALL_ROWS' hash_value='3145491563'"));
    assertTrue(xml, xml.contains("<statistic call='Fetch' misses='0' count='2' cpu='350' elapsed='7950'"));
    assertTrue(xml, xml.contains("<session_id>131.27</session_id>\n<client_id>webuser</client_id>\n"
        + "<service_name><![CDATA[SYS$USERS]]></service_name>\n<module_name><![CDATA[SQL*Plus]]></module_name>\n"
        + "<action_name><![CDATA[demo]]></action_name>"));
    assertTrue(xml, xml.contains("<commit>2</commit>\n<rollback>1</rollback>"));
  }
}
