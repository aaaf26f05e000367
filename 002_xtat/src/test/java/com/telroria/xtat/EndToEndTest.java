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
    ProgramRun run = ProgramRun.run(dir, "-i", "session.trc", "-o", "report.html");
    assertEquals(run.output, 0, run.exitCode);
    String html = ProgramRun.read(new File(dir, "report.html"));
    assertTrue(html, html.contains("<html>"));
    assertTrue(html, html.contains("select name from emp where deptno = :b1"));
    assertTrue(html, html.contains("module_name"));
    assertTrue(html, html.contains("SQL*Plus"));
  }
}
