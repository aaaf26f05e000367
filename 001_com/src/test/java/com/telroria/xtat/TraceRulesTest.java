/*
 * Calls the trace line parsers and TraceConfig directly in this JVM, with no child run. The single
 * config is static and shared by every test, so release and limit are saved before each test and
 * restored after it; otherwise a test's setRelease or setLimit would leak into the next.
 */
package com.telroria.xtat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that program 001's jobs rest on: the trace line formats, the time scale and the limit.
 */
public class TraceRulesTest {

  private static TraceConfig config;
  private int release;
  private long limit;

  @BeforeClass
  public static void loadConfig() throws Exception {
    // The property must be set before getInstance, as a child run would get it through -D.
    System.setProperty("tvdxtat.home", ProgramRun.home().getPath());
    config = TraceConfig.getInstance();
  }

  @Before
  public void keepSettings() {
    release = config.getRelease();
    limit = config.getLimit();
  }

  @After
  public void restoreSettings() {
    config.setRelease(release);
    config.setLimit(limit);
  }

  @Test
  public void callLinesByRelease() throws Exception {
    config.setRelease(11);
    // A release 11 EXEC line has plh before tim; the values are compared in field order through
    // Arrays.toString, and the BigInteger timestamp separately.
    ParseEntry exec = TraceLineParser.parseExecLine(
        "EXEC #3:c=10,e=163,p=1,cr=2,cu=3,mis=1,r=4,dep=1,og=2,plh=1090007140,tim=11382798067922");
    long[] values = {exec.cursor, exec.cpu, exec.elapsed, exec.pio, exec.consistentGets, exec.currentGets,
        exec.misses, exec.rows, exec.depth, exec.goal, exec.planHash};
    assertEquals("[3, 10, 163, 1, 2, 3, 1, 4, 1, 2, 1090007140]", java.util.Arrays.toString(values));
    assertEquals(new BigInteger("11382798067922"), exec.timestamp);

    // before release 11 og runs up to tim, and the plan hash stays unknown
    config.setRelease(10);
    // This release 10 line has no plh field, so planHash must come back as -1.
    exec = TraceLineParser.parseExecLine("EXEC #2:c=0,e=3525,p=26,cr=58,cu=22,mis=0,r=1,dep=0,og=4,tim=1097752626510826");
    assertEquals(4, exec.goal);
    assertEquals(-1, exec.planHash);

    // An RPC EXEC line has no cursor number, so the cursor is -1.
    ParseEntry rpc = TraceLineParser.parseRpcExec("RPC EXEC:c=20,e=7755");
    assertEquals(-1, rpc.cursor);
    assertEquals(20, rpc.cpu);
    assertEquals(7755, rpc.elapsed);

    try {
      // c=x is no number, so parsing must throw ValidationException rather than return an entry.
      TraceLineParser.parseFetchLine("FETCH #2:c=x,e=1,p=0,cr=0,cu=0,mis=0,r=1,dep=0,og=4,tim=1");
      fail("a value that is no number must be refused");
    } catch (ValidationException expected) {
    }
  }

  @Test
  public void cursorAndTransactionLines() throws Exception {
    config.setRelease(10);
    // At release 10 a line without sqlid is accepted; hv=3958217345 exceeds the int range and is
    // compared as a long.
    Statement pic = TraceLineParser.parseParsingInCursor(
        "PARSING IN CURSOR #5 len=72 dep=1 uid=84 oct=3 lid=84 tim=1239263580099000 hv=3958217345 ad='3a5e2b18'");
    assertEquals(5, pic.cursor);
    assertEquals(1, pic.depth);
    assertEquals(84, pic.userId);
    assertEquals(3, pic.commandType);
    assertEquals(3958217345L, pic.hashValue);

    config.setRelease(11);
    // The same line must be refused once the release is 11.
    try {
      TraceLineParser.parseParsingInCursor(
          "PARSING IN CURSOR #5 len=72 dep=1 uid=84 oct=3 lid=84 tim=1239263580099000 hv=3958217345 ad='3a5e2b18'");
      fail("from release 11 the line must carry sqlid");
    } catch (ValidationException expected) {
    }

    // rollback follows rlbk alone, whatever rd_only holds.
    assertTrue(TraceLineParser.parseXctend("XCTEND rlbk=1, rd_only=0, tim=100").rollback);
    assertFalse(TraceLineParser.parseXctend("XCTEND rlbk=0, rd_only=1, tim=100").rollback);
    assertTrue(TraceLineParser.isKnownLine("CLOSE #3:c=0,e=4,dep=1,type=3,tim=1239263580101100"));
    // An indented bind value line must not count as a known trace line.
    assertFalse(TraceLineParser.isKnownLine("  value=10"));
  }

  @Test
  public void timeScaleByRelease() {
    // releases and scales are index-aligned: 10000 for releases 7 and 8, 1 from 9 on.
    int[] releases = {7, 8, 9, 10, 11};
    long[] scales = {10000, 10000, 1, 1, 1};
    for (int i = 0; i < releases.length; i++) {
      config.setRelease(releases[i]);
      assertEquals("release " + releases[i], scales[i], config.getTimeScale());
    }
    // Setting 12 must throw and leave the release at 11, the last value set by the loop.
    try {
      config.setRelease(12);
      fail("release 12 is not known to program 001");
    } catch (Exception expected) {
      assertEquals(11, config.getRelease());
    }
  }

  @Test
  public void limitZeroIsUnlimitedAndNegativeRefused() {
    // A limit of 0 is stored as Long.MAX_VALUE, the value that means no limit.
    config.setLimit(0);
    assertEquals(Long.MAX_VALUE, config.getLimit());
    config.setLimit(3);
    // The refused -1 must leave the previous limit of 3 in place.
    try {
      config.setLimit(-1);
      fail("a negative limit must be refused");
    } catch (Exception expected) {
      assertEquals(3, config.getLimit());
    }
  }
}
