/*
 * Runs the program once on a copied trace and checks both reports it leaves behind. The HTML is
 * checked for the statement text and session values, and the XML for exact fragments of events,
 * cursors, binds, plans, statistics and per-cursor session values. Because each XML check is a
 * plain substring match, any change to attribute order, quoting or line breaks in the writer
 * breaks this test.
 */
package com.telroria.xtat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    // "-c no" keeps report.xml next to report.html, which the checks from the read below depend
    // on.
    ProgramRun run = ProgramRun.run(dir, "-i", "session.trc", "-o", "report.html", "-c", "no");
    assertEquals(run.output, 0, run.exitCode);
    String html = ProgramRun.read(new File(dir, "report.html"));
    assertTrue(html, html.contains("<html>"));
    assertTrue(html, html.contains("select name from emp where deptno = :b1"));
    assertTrue(html, html.contains("module_name"));
    assertTrue(html, html.contains("SQL*Plus"));

    String xml = ProgramRun.read(new File(dir, "report.xml"));
    assertTrue(xml, xml.contains("<event name='db file scattered read' elapsed='1500' count='1' blocks='8'>"));
    assertTrue(xml, xml.contains("<cursor id='1' hash_value='1234567890' sql_id='abcd1234efgh5'"));
    // Binds nest as batch, then set, then bind, each numbered from 1. The value 10 appears inside
    // quotes within CDATA.
    assertTrue(xml, xml.contains("<bind_batch nr='1'>\n<bind_set nr='1'>\n<bind  nr='1' datatype='NUMBER'><![CDATA[\"10\"]]></bind>"));
    assertTrue(xml, xml.contains("<execution_plan incomplete='false' goal='ALL_ROWS' hash_value='3956160932'"));
    assertTrue(xml, xml.contains("<statistic call='Fetch' misses='0' count='1' cpu='1000' elapsed='1800'"));
    // the module changes between the SELECT and the COMMIT: each cursor shows its own
    assertTrue(xml, xml.contains("<session_id><![CDATA[35.29]]></session_id>\n<client_id><![CDATA[demo_client]]></client_id>\n"
        + "<service_name><![CDATA[SYS$USERS]]></service_name>\n<module_name><![CDATA[SQL*Plus]]></module_name>\n"
        + "<action_name><![CDATA[demo_action]]></action_name>\n<sql>\n<line><![CDATA[select name from emp"));
    // The action stays demo_action while the module changes, so the later header line replaced
    // only the module value.
    assertTrue(xml, xml.contains("<module_name><![CDATA[nightly batch]]></module_name>\n"
        + "<action_name><![CDATA[demo_action]]></action_name>\n<sql>\n<line><![CDATA[commit]]></line>"));
    // These counts come out as two commits and one rollback.
    assertTrue(xml, xml.contains("<commit>2</commit>\n<rollback>1</rollback>"));
    // the traced ROLLBACK is counted on its own cursor, without a synthetic twin
    assertTrue(xml, xml.contains("<line><![CDATA[rollback]]></line>"));
    assertFalse(xml, xml.contains("ROLLBACK (synthetic)"));
  }
}
