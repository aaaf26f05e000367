/*
 * Accumulates the totals for one named wait event and renders them as an XML event element.
 * Callers fill components, register contributing cursor nodes with addContributor, and may fold
 * another instance in with merge. toXml then emits the totals, a log2 histogram of the three
 * bucket arrays, the sorted component distribution and the sorted contributor list, the last two
 * capped by settings.limit. countBucketIndex gives the histogram slot that the 33-slot arrays
 * expect, and compareTo orders events by elapsed, count and name.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventTotals implements Comparable
{
    private static Logger logger = Logger.getLogger(EventTotals.class.getName());

    /**
     * Loaded once when the class is initialized and shared by every instance; its waitDetails,
     * limit and release fields steer what toXml writes.
     */
    static Config settings = Config.getLoaded();

    String eventName;
    /**
     * Totals for the whole event, compared by compareTo and written as attributes by toXml.
     */
    long elapsed;
    long count;
    long blocks;
    /**
     * Histogram arrays indexed 0..32 as countBucketIndex returns: slot 0 for negative values, slot
     * 1 for 0 and 1, slot i for 2^(i-1) up to but not including 2^i, and slot 32 for everything
     * from 2^31; merge and toXml both loop over exactly these 33 slots.
     */
    long[] elapsedBuckets;
    long[] countBuckets;
    long[] blockBuckets;
    /**
     * Maps a String key to its ComponentStats; merge matches components of two instances by this
     * key.
     */
    Hashtable components;
    /**
     * Maps a node's hashCode, boxed as an Integer, to the node, so each hashCode holds at most one
     * node.
     */
    HashMap contributors;

    public EventTotals(String name)
    {
        eventName = name;
        elapsed = 0;
        count = 0;
        blocks = 0;
        elapsedBuckets = new long[33];
        countBuckets = new long[33];
        blockBuckets = new long[33];
        components = new Hashtable();
        contributors = new HashMap();
    }

    /**
     * Adds other's totals and all 33 bucket slots into this instance, then merges components by
     * key: a key already present gets other's counts added, a new key gets a fresh ComponentStats
     * copied from other's, so the two maps never share a ComponentStats object. Contributors of
     * other are not carried over, and other itself is not changed.
     */
    public final void merge(EventTotals other)
    {
        elapsed += other.elapsed;
        count += other.count;
        blocks += other.blocks;
        for (int i = 0; i < 33; i++)
        {
            elapsedBuckets[i] += other.elapsedBuckets[i];
            countBuckets[i] += other.countBuckets[i];
            blockBuckets[i] += other.blockBuckets[i];
        }
        Enumeration e = other.components.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            ComponentStats others = (ComponentStats) other.components.get(key);
            if (components.containsKey(key))
            {
                ComponentStats ours = (ComponentStats) components.get(key);
                ours.addCounts(others.blocks, others.elapsed, others.count);
            }
            else
                components.put(key, new ComponentStats(this, others.file, others.block, others.reason, others.blocks, others.elapsed, others.count));
        }
    }

    public final void addContributor(CursorNode contributor)
    {
        if (contributor != null)
        {
            // Checking the key first keeps the earlier node when a later one has the same
            // hashCode, rather than replacing it as a bare put would.
            if (!contributors.containsKey(Integer.valueOf(contributor.hashCode())))
                contributors.put(Integer.valueOf(contributor.hashCode()), contributor);
        }
    }

    /**
     * Builds the event element in one pass, adding each section only when it has data: the
     * histogram and distribution also need settings.waitDetails, and the contributor list needs at
     * least one registered node.
     */
    public final String toXml()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<event");
        buffer.append(" name='" + eventName + "'");
        buffer.append(" elapsed='" + elapsed + "'");
        // For recursive statements, CPU and unaccounted-for only elapsed is written; count and
        // blocks are omitted, and the histogram below is skipped for the same three names.
        if (!eventName.equals("recursive statements") && !eventName.equals("CPU") && ! eventName.equals("unaccounted-for"))
        {
            buffer.append(" count='" + count + "'");
            buffer.append(" blocks='" + blocks + "'");
        }
        buffer.append(">");

        if (settings.waitDetails && elapsedBuckets != null && countBuckets != null && blockBuckets != null && !eventName.equals("recursive statements") && !eventName.equals("unaccounted-for") && ! eventName.equals("CPU"))
        {
            buffer.append("\n<histogram>");
            for (int i = 0; i <= 32; i++)
            {
                // Slots whose three values are all zero are skipped, so only non-empty slots
                // produce a bucket element.
                if (elapsedBuckets[i] != 0 || countBuckets[i] != 0 || blockBuckets[i] != 0)
                {
                    String range;
                    // Range labels follow countBucketIndex, with &#60; and &#8804; as XML
                    // character references for less-than and less-than-or-equal; for example i = 3
                    // gives 4 &#8804; duration &#60; 8, and i = 32 has no upper bound because
                    // larger values are capped into it.
                    if (i == 0)
                        range = "duration &#60; 0";
                    else if (i == 1)
                        range = "0 &#8804; duration &#60; " + (long) Math.pow(2.0, (double) i);
                    else if (i == 32)
                        range = (long) Math.pow(2.0, (double) i-1) + " &#8804; duration";
                    else
                        range = (long)Math.pow(2.0, (double) i-1) + " &#8804; duration &#60; " + (long)Math.pow(2.0, (double) i);
                    buffer.append("\n<bucket");
                    buffer.append(" range='" + range + "'");
                    buffer.append(" elapsed='" + elapsedBuckets[i] + "'");
                    buffer.append(" count='" + countBuckets[i] + "'");
                    buffer.append(" blocks='" + blockBuckets[i] + "'/>");
                }
            }
            buffer.append("\n</histogram>");
        }

        if (settings.waitDetails && components != null && components.size() > 0)
        {
            // The count attribute is the number of distinct components, which exceeds the number
            // of bucket elements written when settings.limit is smaller; limit is written only
            // when it differs from Long.MAX_VALUE.
            buffer.append("\n<distribution count='" + components.size() + "'");
            if (settings.limit != Long.MAX_VALUE)
                buffer.append(" limit='" + settings.limit + "'");
            buffer.append(">");

            // Keys and values are copied into two index-aligned lists so that sortWithKeys can
            // reorder the keys together with the ComponentStats values, which compare by elapsed
            // and then count.
            ArrayList keys = new ArrayList();
            ArrayList values = new ArrayList();
            Enumeration e = components.keys();
            while (e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                ComponentStats value = (ComponentStats) components.get(key);
                keys.add(key);
                values.add(value);
            }
            // A sorting failure is only logged; the keys are then written in whatever order the
            // lists hold after the call.
            try
            {
                logger.finer("sort components " + this.eventName);
                Utils.sortWithKeys(values, keys);
            }
            catch (Exception ex)
            {
                logger.warning(ex.getMessage());
            }
            Iterator iterator = keys.iterator();
            // At most settings.limit buckets are written; a limit of 0 or below writes none.
            for (int i = 0; iterator.hasNext() && i < settings.limit; i++)
            {
                String key = (String) iterator.next();
                ComponentStats bucket = (ComponentStats) components.get(key);
                buffer.append("\n<bucket");
                // The fields of a bucket depend on the event name: the listed file read and write
                // events show file, count, blocks and elapsed, buffer busy waits and enqueue have
                // their own formats, and any other event writes an empty bucket element.
                if (eventName.equals("db file scattered read") || eventName.equals("db file sequential read") || eventName.equals("control file single write") || eventName.equals("control file sequential read") || eventName.equals("db file single write") || eventName.equals("direct path read") || eventName.equals("direct path read temp") || eventName.equals("direct path write") || eventName.equals("direct path write temp"))
                {
                    buffer.append(" file='" + bucket.file + "'");
                    buffer.append(" count='" + bucket.count + "'");
                    buffer.append(" blocks='" + bucket.blocks + "'");
                    buffer.append(" elapsed='" + bucket.elapsed + "'");
                }
                else if (eventName.equals("buffer busy waits"))
                {
                    int reason;
                    // Normalises the reason code before lookup: for release below 10, or codes
                    // below 17, the code is used as is; otherwise the parity of code minus 16
                    // decides, so 21 gives 5, odd, hence 17 (undo header), and 22 gives 6, even,
                    // hence 18 (undo block). Codes of 100 and above thus reach their own cases
                    // only when release is below 10.
                    if (settings.release < 10 || (int) bucket.reason < 17)
                        reason = (int) bucket.reason;
                    else if (((int) bucket.reason - 16) % 2 == 1) /* odd */
                        reason = 17;
                    else
                        reason = 18;
                    // Each label keeps the raw reason in parentheses; a code without a case is
                    // written as the bare number.
                    String text;
                    switch (reason)
                    {
                        case 1:
                            text = "data block (" + bucket.reason + ")";
                            break;
                        case 2:
                            text = "sort block (" + bucket.reason + ")";
                            break;
                        case 3:
                            text = "save undo block (" + bucket.reason + ")";
                            break;
                        case 4:
                            text = "segment header (" + bucket.reason + ")";
                            break;
                        case 5:
                            text = "save undo header (" + bucket.reason + ")";
                            break;
                        case 6:
                            text = "free list (" + bucket.reason + ")";
                            break;
                        case 7:
                            text = "extent map (" + bucket.reason + ")";
                            break;
                        case 8:
                            text = "1st level bmb (" + bucket.reason + ")";
                            break;
                        case 9:
                            text = "2nd level bmb (" + bucket.reason + ")";
                            break;
                        case 10:
                            text = "3rd level bmb (" + bucket.reason + ")";
                            break;
                        case 11:
                            text = "bitmap block (" + bucket.reason + ")";
                            break;
                        case 12:
                            text = "bitmap index block (" + bucket.reason + ")";
                            break;
                        case 13:
                            text = "file header block (" + bucket.reason + ")";
                            break;
                        case 14:
                            text = "unused (" + bucket.reason + ")";
                            break;
                        case 15:
                            text = "system undo header (" + bucket.reason + ")";
                            break;
                        case 16:
                            text = "system undo block (" + bucket.reason + ")";
                            break;
                        case 17:
                            text = "undo header (" + bucket.reason + ")";
                            break;
                        case 18:
                            text = "undo block (" + bucket.reason + ")";
                            break;
                        case 100:
                        case 1003:
                            text = "being read, requested for reuse (" + bucket.reason + ")";
                            break;
                        case 110:
                        case 1014:
                            text = "being read, requested for inspection (" + bucket.reason + ")";
                            break;
                        case 120:
                            text = "being read, requested for modification (" + bucket.reason + ")";
                            break;
                        case 130:
                        case 1013:
                            text = "being read, requested for CR (" + bucket.reason + ")";
                            break;
                        case 131:
                            text = "being read, requested for CR examination (" + bucket.reason + ")";
                            break;
                        case 200:
                        case 1007:
                            text = "being used in incompatible mode, requested for reuse (" + bucket.reason + ")";
                            break;
                        case 210:
                        case 1016:
                            text = "being used in incompatible mode, requested for inspection (" + bucket.reason + ")";
                            break;
                        case 220:
                            text = "being used in incompatible mode, requested for modification (" + bucket.reason + ")";
                            break;
                        case 230:
                        case 1010:
                            text = "being used in incompatible mode, requested for CR (" + bucket.reason + ")";
                            break;
                        case 231:
                        case 1012:
                            text = "being used in incompatible mode, requested for CR examination (" + bucket.reason + ")";
                            break;
                        default:
                            text = "" + bucket.reason;
                            break;
                    }
                    buffer.append(" file='" + bucket.file + "'");
                    buffer.append(" block='" + bucket.block + "'");
                    buffer.append(" reason='" + text + "'");
                    buffer.append(" count='" + bucket.count + "'");
                    buffer.append(" elapsed='" + bucket.elapsed + "'");
                }
                else if (eventName.equals("enqueue"))
                {
                    /* the two-letter lock type is encoded in the upper bytes of the file value */
                    byte[] b = new byte[2];
                    b[0] = (byte)((bucket.file & ~0x00ffffffL)/0x00ffffffL);
                    b[1] = (byte)((bucket.file & 0x0000ff0000L)/0x0000ffffL);
                    // The two bytes become a String through the platform default charset; a
                    // recognised two-character name gets its description appended after a dash.
                    // Exact names are tested before the prefix tests, so LS gets Log start/switch
                    // rather than the library cache text; an unmatched name starting with L, N or
                    // Q gets its namespace or cache text appended directly, and any other name is
                    // written unchanged.
                    String lockName = new String(b);
                    if (lockName.equals("TM"))
                        lockName += " - DML";
                    else if (lockName.equals("TX"))
                        lockName += " - Transaction";
                    else if (lockName.equals("BL"))
                        lockName += " - Buffer cache management";
                    else if (lockName.equals("BR"))
                        lockName += " - Backup/Restore";
                    else if (lockName.equals("CF"))
                        lockName += " - Control file transaction";
                    else if (lockName.equals("CI"))
                        lockName += " - Cross-instance call invocation";
                    else if (lockName.equals("CU"))
                        lockName += " - Cursor bind";
                    else if (lockName.equals("DF"))
                        lockName += " - Data file";
                    else if (lockName.equals("DL"))
                        lockName += " - Direct loader index creation";
                    else if (lockName.equals("DM"))
                        lockName += " - Database mount";
                    else if (lockName.equals("DR"))
                        lockName += " - Distributed recovery";
                    else if (lockName.equals("DX"))
                        lockName += " - Distributed transaction entry";
                    else if (lockName.equals("FS"))
                        lockName += " - File set";
                    else if (lockName.equals("HW"))
                        lockName += " - High water mark";
                    else if (lockName.equals("IN"))
                        lockName += " - Instance number";
                    else if (lockName.equals("IR"))
                        lockName += " - Instance recovery";
                    else if (lockName.equals("IS"))
                        lockName += " - Instance state";
                    else if (lockName.equals("IV"))
                        lockName += " - Library cache invalidation";
                    else if (lockName.equals("JI"))
                        lockName += " - AJV snapshot refresh";
                    else if (lockName.equals("JQ"))
                        lockName += " - Job queue";
                    else if (lockName.equals("KK"))
                        lockName += " - Redo log kick";
                    else if (lockName.equals("LS"))
                        lockName += " - Log start/switch";
                    else if (lockName.equals("MM"))
                        lockName += " - Mount definition";
                    else if (lockName.equals("MR"))
                        lockName += " - Media recovery";
                    else if (lockName.equals("PE"))
                        lockName += " - Set parameter";
                    else if (lockName.equals("PF"))
                        lockName += " - Password file";
                    else if (lockName.equals("PI"))
                        lockName += " - Parallel slave";
                    else if (lockName.equals("PR"))
                        lockName += " - Process startup";
                    else if (lockName.equals("PS"))
                        lockName += " - Parallel slave synchronization";
                    else if (lockName.equals("RO"))
                        lockName += " - Object reuse";
                    else if (lockName.equals("RT"))
                        lockName += " - Redo thread";
                    else if (lockName.equals("RW"))
                        lockName += " - Redo wait";
                    else if (lockName.equals("SC"))
                        lockName += " - System commit number";
                    else if (lockName.equals("SM"))
                        lockName += " - SMON";
                    else if (lockName.equals("SN"))
                        lockName += " - Sequence number";
                    else if (lockName.equals("SQ"))
                        lockName += " - Sequence number";
                    else if (lockName.equals("SR"))
                        lockName += " - Synchronized replication";
                    else if (lockName.equals("SS"))
                        lockName += " - Sort segment";
                    else if (lockName.equals("ST"))
                        lockName += " - Space management";
                    else if (lockName.equals("SV"))
                        lockName += " - Sequence number value";
                    else if (lockName.equals("TA"))
                        lockName += " - Transaction recovery";
                    else if (lockName.equals("TC"))
                        lockName += " - Thread checkpoint";
                    else if (lockName.equals("TE"))
                        lockName += " - Extent table";
                    else if (lockName.equals("TO"))
                        lockName += " - Temporary table object";
                    else if (lockName.equals("TS"))
                        lockName += " - Temporary segment";
                    else if (lockName.equals("TT"))
                        lockName += " - Temporary table";
                    else if (lockName.equals("UL"))
                        lockName += " - User-defined lock";
                    else if (lockName.equals("UN"))
                        lockName += " - User name";
                    else if (lockName.equals("US"))
                        lockName += " - Undo segment";
                    else if (lockName.equals("WL"))
                        lockName += " - Being-written redo log";
                    else if (lockName.equals("XA"))
                        lockName += " - Instance attribute";
                    else if (lockName.equals("XI"))
                        lockName += " - Instance registration";
                    else if (lockName.startsWith("L"))
                        lockName += "Library cache lock (A..P = namespace)";
                    else if (lockName.startsWith("N"))
                        lockName += "Library cache pin (A..Z = namespace)";
                    else if (lockName.startsWith("Q"))
                        lockName += "Row cache (A..Z = cache)";
                    buffer.append(" reason='" + lockName + "'");
                    buffer.append(" count='" + bucket.count + "'");
                    buffer.append(" elapsed='" + bucket.elapsed + "'");
                }
                // Every bucket element is closed as empty, whichever branch above ran.
                buffer.append("/>");
            }
            buffer.append("\n</distribution>");
        }

        // Only nodes with a non-zero cursorId are listed; nodes with cursorId 0 are logged as
        // freed and skipped, yet still counted in the count attribute, which uses
        // contributors.size().
        if (!contributors.isEmpty())
        {
            ArrayList elapsedTimes = new ArrayList();
            ArrayList nodes = new ArrayList();
            Iterator iterator = contributors.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                CursorNode contributor = (CursorNode) entry.getValue();
                if (contributor.cursorId != 0)
                {
                    // Each node's elapsed time for this event is its sort key. elapsedTimes and
                    // nodes stay index-aligned for sortWithKeys.
                    elapsedTimes.add(Long.valueOf(contributor.profile.getElapsed(eventName)));
                    nodes.add(contributor);
                }
                else
                {
                    // The freed node's hash value is logged as a warning, and its XML is logged at
                    // finer level.
                    logger.warning("freed cursor found (hash value = " + contributor.sqlInfo.hashValue + ")");
                    if (logger.isLoggable(Level.FINE))
                        logger.finer(contributor.toXml());
                }
            }
            // As with components, a failed sort is only logged and the nodes are written in the
            // order the list then holds.
            try
            {
                logger.finer("sort contributors " + this.eventName);
                Utils.sortWithKeys(elapsedTimes, nodes);
            }
            catch (Exception e)
            {
                logger.warning(e.getMessage());
            }
            buffer.append("\n<contributors ");
            buffer.append("count='" + contributors.size() + "' ");
            if (settings.limit != Long.MAX_VALUE)
                buffer.append("limit='" + settings.limit + "'>");
            else
                buffer.append(">");
            // Counts the nodes written, and the loop stops when it reaches settings.limit, so a
            // limit of 0 writes none while a negative limit never matches and writes every node.
            long count = 0;
            for (Iterator i = nodes.iterator(); i.hasNext() && count != settings.limit;)
            {
                count++;
                CursorNode node = (CursorNode) i.next();
                CallStatistics stats = node.cumulativeStats;
                // Each cursor line shows its execute count from cumulativeStats and its own
                // elapsed time for this event from its profile, the same value used as the sort
                // key.
                buffer.append("\n<cursor id='" + node.cursorId + "' ");
                buffer.append(node.sqlInfo.describeType());
                buffer.append(" depth='" + node.depth + "' ");
                buffer.append(node.sqlInfo.describeUid());
                buffer.append(" count='" + stats.execute.count + "'");
                buffer.append(" elapsed='" + node.profile.getElapsed(eventName) + "'/>");
            }
            buffer.append("\n</contributors>");
        }

        buffer.append("\n</event>");
        return buffer.toString();
    }

    /**
     * Sorts ascending by elapsed, then count, then event name, so unlike ComponentStats two events
     * compare equal only when their names match as well.
     */
    public int compareTo(Object o)
    {
        EventTotals that = (EventTotals) o;
        int result;
        if (this.elapsed < that.elapsed)
            result = -1;
        else if (this.elapsed == that.elapsed)
        {
            if (this.count < that.count)
                result = -1;
            else if (this.count == that.count)
                result = this.eventName.compareTo(that.eventName);
            else
                result = 1;
        }
        else
            result = 1;
        return result;
    }

    /* log2 bucket index, capped at the last histogram bucket */
    static int countBucketIndex(long count)
    {
        double index;
        
        // Examples: -3 maps to 0, 0 and 1 map to 1, 4 and 5 map to 3, 1000 maps to 10, and any
        // count from 2^31 up maps to 32.
        if (count < 0)
            index = 0.0;
        else if (count < 2)
            index = 1.0;
        else
            index = Math.min(Math.floor(Math.log(count) / Math.log(2.0)) + 1, 32.0);
        
        return (int) index;
    }
}
