/*
 * Accumulates wait-event statistics for one named event from a stream of PlanStep records and
 * renders them as an XML fragment. Each addEvent call adds the step's elapsed time to running
 * totals and to a 33-slot power-of-two histogram. For certain I/O events it also adds a block
 * count, and when the shared TraceConfig enables wait details it merges the step into a map of
 * Samples keyed by file, reason or lock. Callers register SqlCursor contributors through addCursor
 * and removeCursor. toXml then writes the totals, histogram, sorted distribution and sorted
 * contributors, each list cut off by the configured limit. compareTo orders events by total
 * elapsed, then count, then name.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceEvent implements Comparable {

  /**
   * Logger for this class.
   */
  private static Logger log = Logger.getLogger(TraceEvent.class.getName());

  /**
   * The configuration for this trace file.
   */
  private static TraceConfig options = TraceConfig.peekInstance();

  /**
   * Name of the event.
   */
  private String eventName = null;

  /**
   * Accumulated elapsed time of all occurrences.
   */
  private long totalElapsed = 0;

  /**
   * Number of occurrences.
   */
  private long totalCount = 0;

  /**
   * Accumulated number of blocks.
   */
  private long totalBlocks = 0;

  /**
   * Elapsed time per histogram bucket.
   */
  private long[] elapsedBuckets = new long[33];

  /**
   * Occurrences per histogram bucket.
   */
  private long[] countBuckets = new long[33];

  /**
   * Blocks per histogram bucket.
   */
  private long[] blockBuckets = new long[33];

  /**
   * Component details, keyed by file, block/reason or lock.
   */
  private Hashtable components = new Hashtable();

  /**
   * Contributing SQL cursors, keyed by their hash code.
   */
  private HashMap contributors = new HashMap();

  /**
   * Add a plan step to this event.
   *
   * @param planStep A plan step.
   */
  public final void addEvent(PlanStep planStep) {
    // Held as a double because it comes from log arithmetic; it is cast to int wherever it indexes
    // the arrays.
    double bucket;
    double exponent = 0;

    // calculate the histogram bucket for this instance of the event
    if (planStep.elapsed < 0) {
      // Negative durations land in bucket 0. They are still added to totalCount and totalElapsed
      // below, so they lower the elapsed total, but the early return skips block counts and
      // component details.
      bucket = 0;
    } else if (planStep.elapsed < 2) {
      // Durations 0 and 1 both go to bucket 1, which also keeps Math.log away from zero, where it
      // would return negative infinity.
      bucket = 1;
    } else {
      // Bucket is floor(log2(duration)) + 1, capped at 32; for example a duration of 5 gives log2
      // ≈ 2.32, so bucket 3, which toXml labels "4 ≥ duration < 8", and so does a duration of 4.
      exponent = Math.log(planStep.elapsed) / Math.log(2);
      bucket = Math.floor(exponent) + 1;
      if (bucket > 32) {
        // Keeps the index inside the 33-slot arrays.
        bucket = 32;
      }
    }

    // accumulate totals
    this.eventName = planStep.name;
    this.totalCount++;
    this.countBuckets[(int) bucket]++;
    this.elapsedBuckets[(int) bucket] += planStep.elapsed;
    this.totalElapsed += planStep.elapsed;

    // update block count
    if (planStep.elapsed < 0) {
      return;
    }
    // For these I/O events the block count comes from p3. The two "log file" events count
    // blocks here but are left out of the component breakdown below.
    if (eventName.equals("db file scattered read")
      || eventName.equals("db file sequential read")
      || eventName.equals("log file single write")
      || eventName.equals("log file sequential read")
      || eventName.equals("control file single write")
      || eventName.equals("control file sequential read")
      || eventName.equals("db file single write")
      || eventName.equals("direct path read")
      || eventName.equals("direct path read temp")
      || eventName.equals("direct path write")
      || eventName.equals("direct path write temp")) {
        // p3 is added both to the total and to the same histogram bucket that the duration went
        // to, so each bucket's block count matches its occurrences.
        totalBlocks += planStep.p3;
        blockBuckets[(int) bucket] += planStep.p3;
    }
    // For "log file sync" the block count comes from p1 instead of p3.
    if (eventName.equals("log file sync")) {
      // "log file sync" has no component branch below, so for it only the total and the bucket
      // block counts change.
      totalBlocks += planStep.p1;
      blockBuckets[(int) bucket] += planStep.p1;
    }

    // add component details
    if (options.getWaitDetails()) {
      // These names must stay in step with the matching list in toXml, which picks the file-style
      // attribute layout by the same names.
      if (eventName.equals("db file scattered read")
        || eventName.equals("db file sequential read")
        || eventName.equals("control file single write")
        || eventName.equals("control file sequential read")
        || eventName.equals("db file single write")
        || eventName.equals("direct path read")
        || eventName.equals("direct path read temp")
        || eventName.equals("direct path write")
        || eventName.equals("direct path write temp")) {
        Sample sample;
        // File events are grouped by p1, used as a string key.
        String fileid = (new StringBuffer())
          .append(planStep.p1)
          .toString();
        sample = (Sample)components.get(fileid);
        if (sample == null) {
          // The first sighting builds the Sample with p3 in two argument positions; later
          // sightings go through accumulate and increment instead of the constructor.
          sample = new Sample(this, planStep.p1, 0L,
            planStep.p3, planStep.p3, planStep.elapsed);
        } else {
          sample.accumulate(planStep.p3, planStep.elapsed);
          sample.increment();
        }
        // For an existing Sample this stores the same reference again; for a new Sample it is the
        // insert.
        components.put(fileid, sample);
        // Returning here skips the remaining name checks, none of which can match this name.
        return;
      }
      // Samples for this event keep p1, p2 and p3 separately so toXml can print the file, the
      // block and a decoded reason.
      if (eventName.equals("buffer busy waits")) {
        Sample sample;
        // Key combines p1, p2 and p3, e.g. "4.1234.130". Samples merge only when
        // all three match.
        String reason = (new StringBuffer())
          .append(planStep.p1).append(".")
          .append(planStep.p2).append(".")
          .append(planStep.p3).toString();
        sample = (Sample)components.get(reason);
        if (sample == null) {
          sample = new Sample(this, planStep.p1, planStep.p2,
            planStep.p3, 0L, planStep.elapsed);
        } else {
          sample.accumulate(planStep.p3, planStep.elapsed);
          sample.increment();
        }
        components.put(reason, sample);
        return;
      }
      if (eventName.equals("enqueue")) {
        Sample sample;
        // Lock events are keyed by the decimal text of p1 alone, because toXml decodes the lock
        // type from that same value.
        String event = Long.toString(planStep.p1);
        sample = (Sample)components.get(event);
        if (sample == null) {
          sample = new Sample(this, planStep.p1, 0, 0, 0, planStep.elapsed);
        } else {
          // Unlike the other groups, this branch adds to the Sample's elapsed field directly and
          // records no blocks.
          sample.totalElapsed += planStep.elapsed;
          sample.increment();
        }
        components.put(event, sample);
      }
    }
  }

  /**
   * Check whether a SQL cursor is a contributor to this event.
   *
   * @param cursor A SQL cursor.
   * @return true if the cursor is a contributor.
   */
  public final boolean containsCursor(SqlCursor cursor) {
    boolean contains = false;
    if (cursor != null) {
      // Boxed the same way as in addCursor so the lookup matches the stored keys. Membership is by
      // hash code only, so a different cursor with an equal hash code also reports true.
      Integer key = new Integer(cursor.hashCode());
      if (contributors.containsKey(key)) {
        contains = true;
      }
    }
    return contains;
  }

  /**
   * Add a SQL cursor as a contributor to this event.
   *
   * @param cursor A SQL cursor.
   */
  public final void addCursor(SqlCursor cursor) {
    if (cursor != null) {
      Integer key = new Integer(cursor.hashCode());
      // An existing entry is left alone, so adding again keeps the cursor object that was stored
      // first.
      if (!contributors.containsKey(key)) {
        contributors.put(key, cursor);
      }
    }
  }

  /**
   * Remove a SQL cursor as a contributor from this event.
   *
   * @param cursor A SQL cursor.
   */
  public final void removeCursor(SqlCursor cursor) {
    if (cursor != null) {
      Integer key = new Integer(cursor.hashCode());
      // Removal goes by hash code, so it drops whatever cursor is stored under that code, even if
      // it is another object.
      if (contributors.containsKey(key)) {
        contributors.remove(key);
      }
    }
  }

  /**
   * Render this object as a string containing XML.
   *
   * @return A XML document fragment describing this object.
   */
  public final String toXml() {
    // Builds one event element with three optional sections: histogram, distribution and
    // contributors. Each section is guarded on its own.
    StringBuffer xml = new StringBuffer();
    xml.append("<event");
    xml.append((new StringBuffer(" name='").append(this.eventName)
      .append("'")).toString());
    xml.append((new StringBuffer(" elapsed='").append(this.totalElapsed)
      .append("'")).toString());
    // The three names "recursive statements", "CPU" and "unaccounted-for" get only a name and
    // elapsed attribute; count and blocks are left out.
    if (!eventName.equals("recursive statements")
      && !eventName.equals("CPU") 
      && !eventName.equals("unaccounted-for")) {
      xml.append((new StringBuffer(" count='").append(this.totalCount)
        .append("'")).toString());
      xml.append((new StringBuffer(" blocks='").append(this.totalBlocks)
        .append("'")).toString());
    }
    xml.append(">");
    // render the internal histogram
    if (options.getWaitDetails()) {
      // The histogram is skipped for the same three names whose count and blocks were left out
      // above.
      if (elapsedBuckets != null
        && countBuckets != null
        && blockBuckets != null
        && !eventName.equals("recursive statements")
        && !eventName.equals("unaccounted-for") 
        && !eventName.equals("CPU")) {
        xml.append("\n<histogram>");
        // Only non-empty buckets are written. Bucket i holds durations from 2^(i-1) up to 2^i.
        for (int i = 0; i <= 32; i++) {
          // A bucket that is zero in all three arrays is left out. For example, events that all
          // lasted 4 to 7 produce a single row labelled 4 to 8.
          if (elapsedBuckets[i] != 0
            || countBuckets[i] != 0
            || blockBuckets[i] != 0) {
            String range = null;
            if (i == 0) {
              // The labels use the character references &#60; and &#8805; for the less-than and
              // greater-or-equal signs, so a raw less-than never appears inside the single-quoted
              // attribute.
              range = "duration &#60; 0";
            } else if (i == 1) {
              range = (new StringBuffer("0 &#8805; duration &#60; "))
                .append((long)Math.pow(2, i)).toString();
            } else if (i == 32) {
              // Bucket 32 holds everything from 2^31, i.e. 2147483648, up.
              range = (new StringBuffer("duration &#8805; "))
                .append((long)Math.pow(2, i - 1)).toString();
            } else {
              // Example: i = 5 yields "16 &#8805; duration &#60; 32", which matches addEvent,
              // where a duration of 20 gives floor(4.32) + 1 = 5.
              range = (new StringBuffer())
                .append((long)Math.pow(2, i - 1)).append(" &#8805; duration ").
                append("&#60; ").append((long)Math.pow(2, i)).toString();
            }
            xml.append("\n<bucket");
            xml.append((new StringBuffer(" range='")
              .append(range).append("'")).toString());
            xml.append((new StringBuffer(" elapsed='")
              .append(elapsedBuckets[i]).append("'")).toString());
            xml.append((new StringBuffer(" count='")
              .append(countBuckets[i]).append("'")).toString());
            xml.append((new StringBuffer(" blocks='")
              .append(blockBuckets[i]).append("'/>")).toString());
          }
        }
        xml.append("\n</histogram>");
      }
    }
    // render the distribution histogram
    if (options.getWaitDetails()
      && components != null && components.size() > 0) {
      // count is the number of distinct keys and is written before the limit cuts down the rows,
      // so it can be larger than the number of bucket rows.
      xml.append((new StringBuffer(
        "\n<distribution count='")
        .append(components.size())
        .append("'")).toString());
      // Long.MAX_VALUE means no limit; in that case no limit attribute is written.
      if (options.getLimit() != Long.MAX_VALUE) {
        xml.append((new StringBuffer(" limit='")
        .append(options.getLimit())
        .append("'")).toString());
      }
      xml.append(">");
      // sort
      ArrayList keys = new ArrayList();
      ArrayList values = new ArrayList();
      Object key = null;
      Sample sample = null;
      // Keys and samples are copied into parallel lists so that TraceUtil.sortPaired can reorder
      // the keys together with their samples, since the Hashtable keeps no order of its own.
      for(Enumeration e = components.keys(); e.hasMoreElements();) {
        key = e.nextElement();
        sample = (Sample)components.get(key);
        keys.add(key);
        values.add(sample);
      }
      try {
        log.fine((new StringBuffer("sort components ")).append(eventName)
          .toString());
        TraceUtil.sortPaired(values, keys);
      } catch (Exception exception) {
        // A failed sort is only logged, and rendering goes on with the keys in the Hashtable's
        // enumeration order.
        log.warning(exception.getMessage());
      }
      // The loop stops after getLimit rows. A limit of zero or less writes no bucket rows but
      // still writes the count attribute.
      int i = 0;
      for(Iterator iter = keys.iterator();
        iter.hasNext() && i < options.getLimit(); i++) {
        key = iter.next();
        // Each Sample is fetched again by key from the sorted key list, so the paired values list
        // is not read here.
        sample = (Sample)components.get(key);
        xml.append("\n<bucket");
        // The attribute layout is chosen by event name. A name outside the three handled groups
        // produces a bucket element with no attributes.
        if (eventName.equals("db file scattered read")
          || eventName.equals("db file sequential read")
          || eventName.equals("control file single write")
          || eventName.equals("control file sequential read")
          || eventName.equals("db file single write")
          || eventName.equals("direct path read")
          || eventName.equals("direct path read temp")
          || eventName.equals("direct path write")
          || eventName.equals("direct path write temp")) {
          // File events render p1 as the file and the summed p3 as blocks; p2 is not used.
          xml.append((new StringBuffer(" file='")
            .append(sample.p1).append("'")).toString());
          xml.append((new StringBuffer(" count='")
            .append(sample.count).append("'")).toString());
          xml.append((new StringBuffer(" blocks='")
            .append(sample.totalBlocks).append("'")).toString());
          xml.append((new StringBuffer(" elapsed='")
            .append(sample.totalElapsed).append("'")).toString());
        } else if (eventName.equals("buffer busy waits")) {
          String reason = null;
          // p3 is narrowed to int only for the switch; every label still shows the raw long p3 in
          // parentheses.
          int code = (int)sample.p3;

          // From release 10 on, every code above 16 is folded into 17 or 18 by whether its offset
          // from 16 is odd or even. Code 19 has offset 3, which is odd, giving 17 and "undo
          // header"; code 20 has offset 4, giving 18 and "undo block". Code 130 has offset 114,
          // which is even, so it also becomes 18. As a result, the three- and four-digit cases are
          // reached only below release 10.
          if (options.getRelease() >= 10) {
            if (code > 16) {
              if ((code - 16) % 2 == 1) {
                code = 17;
              } else {
                code = 18;
              }
            }
          }

          // Some labels are reached from two codes; for example, 100 and 1003 give the same text.
          switch (code) {
            case 1:
              reason = (new StringBuffer("data block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 2:
              reason = (new StringBuffer("sort block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 3:
              reason = (new StringBuffer("save undo block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 4:
              reason = (new StringBuffer("segment header (")).append(sample.p3)
                .append(")").toString();
              break;
            case 5:
              reason = (new StringBuffer("save undo header (")).append(sample.p3)
                .append(")").toString();
              break;
            case 6:
              reason = (new StringBuffer("free list (")).append(sample.p3)
                .append(")").toString();
              break;
            case 7:
              reason = (new StringBuffer("extent map (")).append(sample.p3)
                .append(")").toString();
              break;
            case 8:
              reason = (new StringBuffer("1st level bmb (")).append(sample.p3)
                .append(")").toString();
              break;
            case 9:
              reason = (new StringBuffer("2nd level bmb (")).append(sample.p3)
                .append(")").toString();
              break;
            case 10:
              reason = (new StringBuffer("3rd level bmb (")).append(sample.p3)
                .append(")").toString();
              break;
            case 11:
              reason = (new StringBuffer("bitmap block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 12:
              reason = (new StringBuffer("bitmap index block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 13:
              reason = (new StringBuffer("file header block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 14:
              reason = (new StringBuffer("unused (")).append(sample.p3)
                .append(")").toString();
              break;
            case 15:
              reason = (new StringBuffer("system undo header (")).append(sample.p3)
                .append(")").toString();
              break;
            case 16:
              reason = (new StringBuffer("system undo block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 17:
              reason = (new StringBuffer("undo header (")).append(sample.p3)
                .append(")").toString();
              break;
            case 18:
              reason = (new StringBuffer("undo block (")).append(sample.p3)
                .append(")").toString();
              break;
            case 100:
            case 1003:
              reason = (new StringBuffer("being read, requested for reuse ("))
                .append(sample.p3).append(")").toString();
              break;
            case 110:
            case 1014:
              reason = (new StringBuffer("being read, requested for inspection (")).append(sample.p3)
                .append(")").toString();
              break;
            case 120:
              reason = (new StringBuffer("being read, requested for modification (")).append(sample.p3)
                .append(")").toString();
              break;
            case 130:
            case 1013:
              reason = (new StringBuffer("being read, requested for CR (")).append(sample.p3)
                .append(")").toString();
              break;
            case 131:
              reason = (new StringBuffer("being read, requested for CR examination (")).append(sample.p3)
                .append(")").toString();
              break;
            case 200:
            case 1007:
              reason = (new StringBuffer("being used in incompatible mode, requested ")
                .append("for reuse (")).append(sample.p3).append(")").toString();
              break;
            case 210:
            case 1016:
              reason = (new StringBuffer("being used in incompatible mode, requested ")
                .append("for inspection (")).append(sample.p3).append(")").toString();
              break;
            case 220:
              reason = (new StringBuffer("being used in incompatible mode, requested ")
                .append("for modification (")).append(sample.p3).append(")").toString();
              break;
            case 230:
            case 1010:
              reason = (new StringBuffer("being used in incompatible mode, requested ")
                .append("for CR (")).append(sample.p3).append(")").toString();
              break;
            case 231:
            case 1012:
              reason = (new StringBuffer("being used in incompatible mode, requested for ")
                .append("CR examination (")).append(sample.p3).append(")").toString();
              break;
            default:
              // Any code without a case, including 0 and negative values, is written as the bare
              // p3 number.
              reason = (new StringBuffer("")).append(sample.p3).toString();
          }
          // Buffer busy waits render p1 as file, p2 as block and p3 as reason code.
          xml.append((new StringBuffer(" file='")
            .append(sample.p1).append("'")).toString());
          xml.append((new StringBuffer(" block='")
            .append(sample.p2).append("'")).toString());
          xml.append((new StringBuffer(" reason='")
            .append(reason).append("'")).toString());
          xml.append((new StringBuffer(" count='")
            .append(sample.count).append("'")).toString());
          xml.append((new StringBuffer(" elapsed='")
            .append(sample.totalElapsed).append("'")).toString());
        } else if (eventName.equals("enqueue")) {
          String reason = null;
          // The lock type is taken as two bytes from the top of p1 and turned into a String with
          // the platform default charset. That two-character string is then matched against the
          // table below.
          byte[] bytes = new byte[2];
          // the two lock type characters are packed into the upper bytes
          bytes[0] = (byte)((sample.p1 & 0xff000000) / 0xffffff);
          bytes[1] = (byte)((sample.p1 & 0x00ff0000) / 0xffff);
          reason = new String(bytes);
          // Exact two-letter matches are checked first, so "LS" gets "Log start/switch" rather
          // than the generic L suffix. Codes starting with L, N or Q that are not listed get a
          // generic suffix, and any other code is written as its two characters alone.
          if (reason.equals("TM")) {
            reason += " - DML";
          } else if (reason.equals("TX")) {
            reason += " - Transaction";
          } else if (reason.equals("BL")) {
            reason += " - Buffer cache management";
          } else if (reason.equals("BR")) {
            reason += " - Backup/Restore";
          } else if (reason.equals("CF")) {
            reason += " - Control file transaction";
          } else if (reason.equals("CI")) {
            reason += " - Cross-instance call invocation";
          } else if (reason.equals("CU")) {
            reason += " - Cursor bind";
          } else if (reason.equals("DF")) {
            reason += " - Data file";
          } else if (reason.equals("DL")) {
            reason += " - Direct loader index creation";
          } else if (reason.equals("DM")) {
            reason += " - Database mount";
          } else if (reason.equals("DR")) {
            reason += " - Distributed recovery";
          } else if (reason.equals("DX")) {
            reason += " - Distributed transaction entry";
          } else if (reason.equals("FS")) {
            reason += " - File set";
          } else if (reason.equals("HW")) {
            reason += " - High water mark";
          } else if (reason.equals("IN")) {
            reason += " - Instance number";
          } else if (reason.equals("IR")) {
            reason += " - Instance recovery";
          } else if (reason.equals("IS")) {
            reason += " - Instance state";
          } else if (reason.equals("IV")) {
            reason += " - Library cache invalidation";
          } else if (reason.equals("JI")) {
            reason += " - AJV snapshot refresh";
          } else if (reason.equals("JQ")) {
            reason += " - Job queue";
          } else if (reason.equals("KK")) {
            reason += " - Redo log kick";
          } else if (reason.equals("LS")) {
            reason += " - Log start/switch";
          } else if (reason.equals("MM")) {
            reason += " - Mount definition";
          } else if (reason.equals("MR")) {
            reason += " - Media recovery";
          } else if (reason.equals("PE")) {
            reason += " - Set parameter";
          } else if (reason.equals("PF")) {
            reason += " - Password file";
          } else if (reason.equals("PI")) {
            reason += " - Parallel slave";
          } else if (reason.equals("PR")) {
            reason += " - Process startup";
          } else if (reason.equals("PS")) {
            reason += " - Parallel slave synchronization";
          } else if (reason.equals("RO")) {
            reason += " - Object reuse";
          } else if (reason.equals("RT")) {
            reason += " - Redo thread";
          } else if (reason.equals("RW")) {
            reason += " - Redo wait";
          } else if (reason.equals("SC")) {
            reason += " - System commit number";
          } else if (reason.equals("SM")) {
            reason += " - SMON";
          } else if (reason.equals("SN")) {
            reason += " - Sequence number";
          } else if (reason.equals("SQ")) {
            reason += " - Sequence number";
          } else if (reason.equals("SR")) {
            reason += " - Synchronized replication";
          } else if (reason.equals("SS")) {
            reason += " - Sort segment";
          } else if (reason.equals("ST")) {
            reason += " - Space management";
          } else if (reason.equals("SV")) {
            reason += " - Sequence number value";
          } else if (reason.equals("TA")) {
            reason += " - Transaction recovery";
          } else if (reason.equals("TC")) {
            reason += " - Thread checkpoint";
          } else if (reason.equals("TE")) {
            reason += " - Extent table";
          } else if (reason.equals("TO")) {
            reason += " - Temporary table object";
          } else if (reason.equals("TS")) {
            reason += " - Temporary segment";
          } else if (reason.equals("TT")) {
            reason += " - Temporary table";
          } else if (reason.equals("UL")) {
            reason += " - User-defined lock";
          } else if (reason.equals("UN")) {
            reason += " - User name";
          } else if (reason.equals("US")) {
            reason += " - Undo segment";
          } else if (reason.equals("WL")) {
            reason += " - Being-written redo log";
          } else if (reason.equals("XA")) {
            reason += " - Instance attribute";
          } else if (reason.equals("XI")) {
            reason += " - Instance registration";
          } else if (reason.startsWith("L")) {
            reason += "Library cache lock (A..P = namespace)";
          } else if (reason.startsWith("N")) {
            reason += "Library cache pin (A..Z = namespace)";
          } else if (reason.startsWith("Q")) {
            reason += "Row cache (A..Z = cache)";
          }
          xml.append((new StringBuffer(" reason='")
            .append(reason).append("'")).toString());
          xml.append((new StringBuffer(" count='")
            .append(sample.count).append("'")).toString());
          xml.append((new StringBuffer(" elapsed='")
            .append(sample.totalElapsed).append("'")).toString());
        }
        // Closes the bucket element, whichever layout was written.
        xml.append("/>");
      }
      xml.append("\n</distribution>");
    }
    // render the contributors
    if (!contributors.isEmpty()) {
      // sort
      ArrayList keys = new ArrayList();
      ArrayList values = new ArrayList();
      // Cursors with id 0 count as freed: they are logged and left out of the lists to be sorted.
      for (Iterator iter = contributors.entrySet().iterator(); iter.hasNext();) {
              java.util.Map.Entry e = (java.util.Map.Entry) iter.next();
        SqlCursor cursor = (SqlCursor)e.getValue();
        if (cursor.getCursorId() != 0) {
          // The sort key is the cursor's elapsed time for this event's name, taken from its
          // profile. sortPaired(keys, values) moves each cursor along with its key.
          keys.add(new Long(cursor.getProfile().elapsedFor(eventName)));
          values.add(cursor);
        } else {
          log.warning((new StringBuffer("freed cursor found (hashvalue="))
            .append(cursor.getHashValue()).append(")").toString());
          // The full cursor XML is built only when FINE logging is enabled, so the cost is paid
          // only when the output will be kept.
          if (log.isLoggable(Level.FINE)) {
            log.fine(cursor.toXml());
          }
        }
      }
      try {
        log.fine((new StringBuffer("sort contributors ")).append(eventName)
          .toString());
        TraceUtil.sortPaired(keys, values);
      } catch (Exception exception) {
        log.warning(exception.getMessage());
      }
      // format
      xml.append("\n<contributors ");
      // count is the size of the whole map, so freed cursors and the limit can make it larger than
      // the number of cursor rows written.
      xml.append((new StringBuffer("count='")
        .append(contributors.size()).append("' ")).toString());
      if (options.getLimit() != Long.MAX_VALUE) {
        xml.append((new StringBuffer("limit='")
          .append(options.getLimit())
          .append("'>")).toString());
      } else {
        xml.append(">");
      }
      // This loop stops only when i equals the limit exactly. A limit of 0 writes no rows, and a
      // negative limit never ends the loop early.
      long i = 0;
      for (Iterator iter = values.iterator();
        iter.hasNext() && i != options.getLimit(); i ++) {
        SqlCursor cursor = (SqlCursor)iter.next();
        xml.append((new StringBuffer("\n<cursor id='")
          .append(cursor.getCursorId())
          .append("' ")).toString());
        xml.append((new StringBuffer("type='")
          .append(cursor.getCommandTypeName())
          .append("' ")).toString());
        xml.append((new StringBuffer("depth='")
          .append(cursor.getDepth())
          .append("' ")).toString());
        xml.append((new StringBuffer("uid='")
          .append(cursor.getUidString())
          .append("' ")).toString());
        // count is the cursor's own execute count, while elapsed is again the profile's time for
        // this event alone, not the cursor's total.
        TraceStatistics stats = cursor.getOwnStats();
        xml.append((new StringBuffer("count='")
          .append(stats.executeStats.count)
          .append("' ")).toString());
        xml.append((new StringBuffer("elapsed='")
          .append(cursor.getProfile().elapsedFor(eventName))
          .append("'/>")).toString());
      }
      xml.append("\n</contributors>");
    }
    xml.append("\n</event>");
    return xml.toString();
  }

  /**
   * This object is comparable so that we can produce an ordered list. We
   * base the comparison on the total event time accumulated.
   *
   * @param object An object to compare to.
   * @return -1, 0 or 1 as this event is less than, equal to or greater
   *         than the given one.
   */
  public int compareTo(Object object) {
    // The cast throws ClassCastException for an argument that is not a TraceEvent. The order is
    // ascending by total elapsed, then by count, then by name. For example, two events with 500
    // elapsed and 3 occurrences fall back to the String order of their names.
    TraceEvent eventObject = (TraceEvent)object;
    int result = 0;
    if (totalElapsed < eventObject.totalElapsed) {
      result = -1;
    } else if (totalElapsed == eventObject.totalElapsed) {
      if (totalCount < eventObject.totalCount) {
        result = -1;
      } else if (totalCount == eventObject.totalCount) {
        // Reached only on a tie in both totals; it dereferences both names, so both events need a
        // prior addEvent.
        result = eventName.compareTo(eventObject.eventName);
      } else {
        result = 1;
      }
    } else {
      result = 1;
    }
    return result;
  }

  /**
   * Getter for the 'totalElapsed' attribute.
   *
   * @return The value for the 'totalElapsed' attribute.
   */
  public final long getTotalElapsed() {
    return totalElapsed;
  }

  /**
   * Getter for the 'eventName' attribute.
   *
   * @return The value for the 'eventName' attribute.
   */
  public final String getEventName() {
    // Null until the first addEvent call.
    return eventName;
  }

}
