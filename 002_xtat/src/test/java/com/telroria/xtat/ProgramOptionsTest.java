/*
 * Runs the program once per option or file case and checks the exit code, the console output and
 * the report files it writes into a temporary folder. Before each test, a fresh copy of
 * session.trc is placed in that folder. The report helper supplies the fixed input and output
 * arguments with cleanup off, so each test can pass only the option under test and read
 * report.xml. Exit code 0 means success, and the tests also expect 2 for help or bad option
 * values, 3 for bad file names and 1 for a missing home or configuration property.
 */
package com.telroria.xtat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of program 002 that its options and files select, each run through Main in a child JVM.
 */
public class ProgramOptionsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File dir;

  @Before
  public void copyTrace() throws Exception {
    dir = folder.getRoot();
    ProgramRun.trace(dir, "session.trc", "session.trc");
  }

  /**
   * The six fixed arguments go first and the test's options are appended after them, so
   * report("-l", "1") builds eight arguments. The helper fails unless the exit code is 0. It
   * returns the XML, which remains because of "-c no".
   */
  private String report(String... options) throws Exception {
    String[] args = new String[options.length + 6];
    System.arraycopy(new String[] {"-i", "session.trc", "-o", "report.html", "-c", "no"}, 0, args, 0, 6);
    System.arraycopy(options, 0, args, 6, options.length);
    ProgramRun run = ProgramRun.run(dir, args);
    assertEquals(run.output, 0, run.exitCode);
    return ProgramRun.read(new File(dir, "report.xml"));
  }

  @Test
  public void textAndActiveReports() throws Exception {
    // "-t text" writes plain text with indented "line:" rows instead of HTML. "-t active" writes
    // collapsible details and summary elements.
    ProgramRun run = ProgramRun.run(dir, "-i", "session.trc", "-o", "report.txt", "-t", "text");
    assertEquals(run.output, 0, run.exitCode);
    String text = ProgramRun.read(new File(dir, "report.txt"));
    assertFalse(text, text.contains("<html"));
    assertTrue(text, text.contains("\n        line: select name from emp where deptno = :b1\n"));
    run = ProgramRun.run(dir, "-i", "session.trc", "-o", "active.html", "-t", "active");
    assertEquals(run.output, 0, run.exitCode);
    String active = ProgramRun.read(new File(dir, "active.html"));
    assertTrue(active, active.contains("<details open"));
    assertTrue(active, active.contains("<summary>"));
    assertTrue(active, active.contains("select name from emp where deptno = :b1"));
  }

  /**
   * The same bytes are written as gzip and as a zip with one entry. All three inputs must give
   * HTML identical to the plain trace's.
   */
  @Test
  public void compressedInputGivesTheSameReport() throws Exception {
    byte[] trace = Files.readAllBytes(new File(dir, "session.trc").toPath());
    try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(dir, "session.gz")))) {
      gz.write(trace);
    }
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "session.zip")))) {
      zip.putNextEntry(new ZipEntry("session.trc"));
      zip.write(trace);
    }
    String plain = null;
    for (String input : new String[] {"session.trc", "session.gz", "session.zip"}) {
      ProgramRun run = ProgramRun.run(dir, "-i", input, "-o", input + ".html");
      assertEquals(run.output, 0, run.exitCode);
      String html = ProgramRun.read(new File(dir, input + ".html"));
      assertTrue(html, html.contains("select name from emp where deptno = :b1"));
      // The first pass stores its HTML as the baseline, so its comparison is with itself. Each
      // later input must match it exactly.
      if (plain == null) {
        plain = html;
      }
      assertEquals(input, plain, html);
    }
  }

  @Test
  public void xmlReportKeptOrRemoved() throws Exception {
    // The XML name comes from the output name with its extension replaced. It is kept with "-c no"
    // and deleted with "-c yes", while the HTML stays in both cases.
    assertEquals(0, ProgramRun.run(dir, "-i", "session.trc", "-o", "kept.html", "-c", "no").exitCode);
    assertTrue(new File(dir, "kept.xml").exists());
    assertEquals(0, ProgramRun.run(dir, "-i", "session.trc", "-o", "removed.html", "-c", "yes").exitCode);
    assertTrue(new File(dir, "removed.html").exists());
    assertFalse(new File(dir, "removed.xml").exists());
    // a dot in a folder name is no extension
    new File(dir, "out.d").mkdir();
    // With no extension on "report", ".xml" is simply appended.
    assertEquals(0, ProgramRun.run(dir, "-i", "session.trc", "-o", "out.d/report", "-c", "no").exitCode);
    assertTrue(new File(dir, "out.d/report.xml").exists());
  }

  @Test
  public void versionExitsWithZero() throws Exception {
    ProgramRun run = ProgramRun.run(dir, "-v");
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("eXtended Tracefile Analysis Tool 4.0 Beta 11"));
  }

  @Test
  public void usageForHelpAndInvalidValues() throws Exception {
    // Help and three bad values (cleanup "maybe", release 13 and logging level "loud") each exit
    // with 2. Each prints usage together with the default parameters and the home directory that
    // the test run supplies.
    String[][] calls = {{"-h"}, {"-c", "maybe", "-i", "session.trc", "-o", "r.html"},
        {"-r", "13", "-i", "session.trc", "-o", "r.html"}, {"-x", "loud", "-i", "session.trc", "-o", "r.html"}};
    for (String[] call : calls) {
      ProgramRun run = ProgramRun.run(dir, call);
      assertEquals(run.output, 2, run.exitCode);
      assertTrue(run.output, run.output.contains("usage: tvdxtat"));
      assertTrue(run.output, run.output.contains("default parameters:\n cleanup          yes"));
      assertTrue(run.output, run.output.contains(" logging          config/logging.properties"));
      assertTrue(run.output, run.output.contains(" TVD$XTAT home    " + ProgramRun.home() + "/"));
    }
  }

  @Test
  public void limitCutsTheLists() throws Exception {
    // With limit 1, only the first listed statement is kept, so the commit cursor is left out. The
    // chosen limit is echoed as an attribute.
    String xml = report("-l", "1");
    assertTrue(xml, xml.contains("limit='1'"));
    assertTrue(xml, xml.contains("select name from emp where deptno = :b1"));
    assertFalse(xml, xml.contains("<line><![CDATA[commit]]></line>"));
  }

  @Test
  public void sysStatementsLeftOut() throws Exception {
    // By default the recursive statements on obj$ appear. With "-s no" they are dropped while the
    // user's select stays.
    assertTrue(report().contains("from obj$"));
    String xml = report("-s", "no");
    assertFalse(xml, xml.contains("from obj$"));
    assertTrue(xml, xml.contains("select name from emp where deptno = :b1"));
  }

  @Test
  public void waitDetailsLeftOut() throws Exception {
    // With "-w no", the histogram and distribution details go, but the per-event summary line with
    // its elapsed time remains.
    assertTrue(report().contains("<histogram>"));
    String xml = report("-w", "no");
    assertFalse(xml, xml.contains("<histogram>"));
    assertFalse(xml, xml.contains("<distribution"));
    assertTrue(xml, xml.contains("<event name='db file scattered read' elapsed='1500'"));
  }

  @Test
  public void release8TimingsScaled() throws Exception {
    // This separate trace is read with "-r 8", and its Execute statistic must show the exact cpu
    // and elapsed values given.
    ProgramRun.trace(dir, "release8.trc", "release8.trc");
    ProgramRun run = ProgramRun.run(dir, "-i", "release8.trc", "-o", "r8.html", "-c", "no", "-r", "8");
    assertEquals(run.output, 0, run.exitCode);
    String xml = ProgramRun.read(new File(dir, "r8.xml"));
    assertTrue(xml, xml.contains("<statistic call='Execute' misses='0' count='1' cpu='30000' elapsed='460000'"));
  }

  @Test
  public void release12Accepted() throws Exception {
    // Configuring release 12 for a trace detected as 11 is not an error. The mismatch is only
    // reported in the output.
    ProgramRun run = ProgramRun.run(dir, "-i", "session.trc", "-o", "r12.html", "-r", "12");
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("configured=12 detected=11"));
  }

  @Test
  public void feedbackAndLoggingLevel() throws Exception {
    // With "-f 10", progress lines appear every 10 lines up to 70. The default logging level
    // prints no FINE lines, while "-x fine" adds the memory figures.
    ProgramRun run = ProgramRun.run(dir, "-i", "session.trc", "-o", "r.html", "-f", "10");
    assertTrue(run.output, run.output.contains("INFO    10 lines processed"));
    assertTrue(run.output, run.output.contains("INFO    70 lines processed"));
    assertFalse(run.output, run.output.contains("FINE"));
    run = ProgramRun.run(dir, "-i", "session.trc", "-o", "r.html", "-x", "fine");
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("FINE    com.telroria.xtat.Main memory utilization in MB"));
  }

  @Test
  public void invalidFilesExitWithThree() throws Exception {
    // The copy differs only in its .txt extension, so it fails on the extension alone. Each call
    // is paired by index with the SEVERE reason it must print.
    Files.copy(new File(dir, "session.trc").toPath(), new File(dir, "session.txt").toPath());
    String[][] calls = {{"-i", "session.txt", "-o", "r.html"}, {"-i", "missing.trc", "-o", "r.html"},
        {"-i", "session.trc", "-o", "session.trc"}, {"-i", "session.trc", "-o", "report.xml"}};
    String[] reasons = {"input file extension is invalid", "cannot read input trace file missing.trc",
        "input file and output file have the same name", "output file name invalid, don't use .xml as extension"};
    for (int i = 0; i < calls.length; i++) {
      ProgramRun run = ProgramRun.run(dir, calls[i]);
      assertEquals(run.output, 3, run.exitCode);
      assertTrue(run.output, run.output.contains("SEVERE  " + reasons[i]));
    }
  }

  @Test
  public void missingHomeOrClockTimeoutExitsWithOne() throws Exception {
    // With no home directory given, the run stops with exit code 1 before reading the trace.
    ProgramRun run = ProgramRun.run(dir, (File) null, "-i", "session.trc", "-o", "r.html");
    assertEquals(run.output, 1, run.exitCode);
    assertTrue(run.output, run.output.contains("the system property tvdxtat.home must be defined"));

    File home = folder.newFolder("home");
    File config = new File(home, "config");
    config.mkdir();
    // The configuration file holds only xslFile, so the run fails with exit code 1 on the missing
    // clockGoingBackwardsTimeout property.
    Files.write(new File(config, "tvdxtat.properties").toPath(), "xslFile=html\n".getBytes("UTF-8"));
    run = ProgramRun.run(dir, home, "-i", "session.trc", "-o", "r.html");
    assertEquals(run.output, 1, run.exitCode);
    assertTrue(run.output, run.output.contains("property clockGoingBackwardsTimeout not found"));
  }
}
