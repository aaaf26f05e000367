/*
 * Checks how TraceLineParser reads single trace lines and how Config sets release, clock
 * resolution and limit, all on the one shared Config from Config.getInstance. Each test changes
 * release or limit on that shared instance. keepSettings saves both values before every test and
 * restoreSettings sets them back afterwards, so no test depends on what another left behind. Bad
 * input is checked two ways: a parse call must throw FormatException, and a refused setter must
 * leave the old value in place.
 */
package com.telroria.xtat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that program 002's jobs rest on: the trace line formats, the clock resolution and the
 * limit.
 */
public class TraceRulesTest {

  private static Config config;
  /**
   * Values of config.release and config.limit as they stood before the current test.
   */
  private int release;
  private long limit;

  @BeforeClass
  public static void loadConfig() throws Exception {
    // Set before the first Config.getInstance call of this class, pointing at the same home that
    // ProgramRun uses.
    System.setProperty("tvdxtat.home", ProgramRun.home().getPath());
    config = Config.getInstance();
  }

  @Before
  public void keepSettings() {
    release = config.release;
    limit = config.limit;
  }

  @After
  public void restoreSettings() throws Exception {
    // Restored through the setters, so the restore goes through the same checks as the tests' own
    // changes.
    config.setRelease(release);
    config.setLimit(limit);
  }

  @Test
  public void callLinesByRelease() throws Exception {
    // Under release 11 an EXEC line keeps its plh, so planHash comes out as 1090007140.
    config.setRelease(11);
    ParsedLine exec = TraceLineParser.parseExec(
        "EXEC #3:c=10,e=163,p=1,cr=2,cu=3,mis=1,r=4,dep=1,og=2,plh=1090007140,tim=11382798067922");
    long[] values = {exec.cursorId, exec.cpu, exec.elapsed, exec.pio, exec.consistent, exec.current,
        exec.misses, exec.rows, exec.depth, exec.goal, exec.planHash};
    assertEquals("[3, 10, 163, 1, 2, 3, 1, 4, 1, 2, 1090007140]", Arrays.toString(values));
    assertEquals(new BigInteger("11382798067922"), exec.timestamp);
    assertFalse(exec.questionable);

    // PARSE never keeps a plan hash; before release 11 EXEC and FETCH do not either
    assertEquals(-1, TraceLineParser.parseParse(
        "PARSE #3:c=0,e=5,p=0,cr=0,cu=0,mis=0,r=0,dep=0,og=1,plh=99,tim=100").planHash);
    // Under release 10 the FETCH line carries no plh, so planHash stays -1. Its e=-3 is a negative
    // elapsed time, which marks the line questionable.
    config.setRelease(10);
    ParsedLine fetch = TraceLineParser.parseFetch("FETCH #2:c=0,e=-3,p=26,cr=58,cu=22,mis=0,r=1,dep=0,og=4,tim=1097752626510826");
    assertEquals(4, fetch.goal);
    assertEquals(-1, fetch.planHash);
    assertTrue(fetch.questionable);

    // RPC EXEC has no cursor number and no tim, so cursorId is -1 and timestamp is null.
    ParsedLine rpc = TraceLineParser.parseRpcExec("RPC EXEC:c=20,e=7755");
    assertEquals(-1, rpc.cursorId);
    assertEquals(20, rpc.cpu);
    assertEquals(7755, rpc.elapsed);
    assertNull(rpc.timestamp);

    try {
      TraceLineParser.parseExec("EXEC #2:c=x,e=1,p=0,cr=0,cu=0,mis=0,r=1,dep=0,og=4,tim=1");
      fail("a value that is no number must be refused");
    } catch (FormatException expected) {
    }
  }

  @Test
  public void cursorAndTransactionLines() throws Exception {
    config.setRelease(11);
    Sample pic = TraceLineParser.parseParsingInCursor("PARSING IN CURSOR #140 len=39 dep=0 uid=84 oct=3 lid=84 "
        + "tim=1488388380105100 hv=1234567890 ad='7f1c2b3a' sqlid='abcd1234efgh5'");
    assertEquals(140, pic.cursor);
    assertEquals(1234567890L, pic.hashValue);
    assertEquals("abcd1234efgh5", pic.sqlId);
    try {
      TraceLineParser.parseParsingInCursor("PARSING IN CURSOR #140 len=39 dep=0 uid=84 oct=3 lid=84 "
          + "tim=1488388380105100 hv=1234567890 ad='7f1c2b3a'");
      fail("from release 11 the line must carry sqlid");
    } catch (FormatException expected) {
    }

    assertTrue(TraceLineParser.parseXctEnd("XCTEND rlbk=1, rd_only=0, tim=100").rollback);
    assertFalse(TraceLineParser.parseXctEnd("XCTEND rlbk=0, rd_only=1, tim=100").rollback);
    assertTrue(TraceLineParser.isKnownLine("*** CLIENT DRIVER:(jdbcthin) 2017-03-01 18:14:00.001"));
    assertFalse(TraceLineParser.isKnownLine("  value=10"));
  }

  @Test
  public void clockResolutionByRelease() throws Exception {
    int[] releases = {7, 8, 9, 10, 11, 12};
    // Releases 7 and 8 give a resolution of 10000, and releases 9 to 12 give 1.
    long[] resolutions = {10000, 10000, 1, 1, 1, 1};
    for (int i = 0; i < releases.length; i++) {
      config.setRelease(releases[i]);
      assertEquals("release " + releases[i], resolutions[i], config.getClockResolution());
    }
    try {
      config.setRelease(13);
      fail("release 13 is not known to program 002");
    } catch (Exception expected) {
      // The refused release leaves release at 12, the last value the loop set.
      assertEquals(12, config.release);
    }
  }

  @Test
  public void limitZeroIsUnlimitedAndNegativeRefused() throws Exception {
    // Zero is stored as Long.MAX_VALUE, so it means no limit.
    config.setLimit(0);
    assertEquals(Long.MAX_VALUE, config.limit);
    config.setLimit(3);
    try {
      config.setLimit(-1);
      fail("a negative limit must be refused");
    } catch (Exception expected) {
      // The refused -1 leaves the previous limit of 3 in place.
      assertEquals(3, config.limit);
    }
  }
}
