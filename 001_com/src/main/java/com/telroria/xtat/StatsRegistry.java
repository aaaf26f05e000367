package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * A hash table of trace events keyed by event key, together with their statistics.
 */
public class StatsRegistry {

    private static Logger logger = Logger.getLogger(StatsRegistry.class.getName());

    /** Trace events keyed by event key. */
    private Hashtable entries;

    public StatsRegistry() {
        super();
        // Initial capacity only; the table grows as distinct event keys arrive.
        entries = new Hashtable(100);
    }

    /**
     * Add an event without a cursor to the StatsRegistry
     * @param	event		event to be added
     */
    public final void addEvent(PlanStep event) {
        addEvent(event, null, false);
    }

    /** Add an event and/or a cursor to the StatsRegistry
     * @param	event		event to be added
     * @param	cursor		cursor to be recorded with the event, may be null
     * @param	recursive true = only the cursor is recorded, not the event itself
     */
    public final void addEvent(PlanStep event, SqlCursor cursor,
                               boolean recursive) {
        if (event == null) {
            logger.severe("event is null"); //coding error
        }
        TraceEvent traceEvent;

        String key = event.name;
        if (key == null) {
            logger.severe("event key is null"); //coding error
        }

        // Get record from hash table or create it
        traceEvent = (TraceEvent)entries.get(key);
        // The first event for a key creates its record; later events with the same key accumulate
        // into that one TraceEvent.
        if (traceEvent == null) {
            traceEvent = new TraceEvent();
            entries.put(key, traceEvent);
        }

        // the event itself is recorded only if it is not recursive
        if (!recursive) {
            traceEvent.addEvent(event);
        }

        // The cursor is recorded even when a recursive event itself is left out.
        traceEvent.addCursor(cursor);
    }

    /** Merge 2 StatsRegistry objects:
     *  every entry of the other registry is added as an event carrying its total elapsed time
     *  @param 		other		other StatsRegistry
     */
    public final void merge(StatsRegistry other) {
        Enumeration en = other.entries.keys();
        while (en.hasMoreElements()) {
            TraceEvent e2 = (TraceEvent)other.entries.get(en.nextElement());
            // Only the total elapsed time of each foreign entry is carried over; the other
            // counters are passed as 0.
            PlanStep ne = new PlanStep(e2.getEventName(), e2.getTotalElapsed(), 0, 0, 0);
            addEvent(ne, null, false);
        }
    }

    public final void addRecursiveTime(StatsRegistry ss) {
        String key = "recursive statements";
        // The whole time of the other registry is folded into a single entry named "recursive
        // statements".
        long elapsed = ss.totalElapsed();
        PlanStep p = new PlanStep(key, elapsed, 0, 0, 0);
        addEvent(p);
    }

    /** Point from one cursor to the new replacing it.
     *  Every TraceEvent that refers to oldCursor refers to newCursor afterwards.
     */
    public final void reassign(SqlCursor oldCursor, SqlCursor newCursor) {
        // Only the contents of each TraceEvent change, not the table's keys, so enumerating while
        // reassigning is fine.
        Enumeration en = entries.keys();
        while (en.hasMoreElements()) {
            TraceEvent nextTraceEvent = (TraceEvent)entries.get(en.nextElement());
            if (nextTraceEvent.containsCursor(oldCursor)) {
                nextTraceEvent.removeCursor(oldCursor);
                nextTraceEvent.addCursor(newCursor);
            }
        }
    }

    /** Removes the entry with the given key */
    public final void removeEntry(String eventName) {
        // Removing an absent key does nothing; a null key throws NullPointerException, as with any
        // Hashtable.
        entries.remove(eventName);
    }

    /** Record the difference between the given time and the time accounted for by all entries
     *  as an "unaccounted-for" event, unless it is zero.
     */
    public final void recordUnaccounted(long fileUa) {
        // Example: fileUa 1000 and entries summing to 950 give an entry of 50; entries summing to
        // 1200 give -200, which is also recorded.
        long unaccounted = fileUa - totalElapsed();

        if (unaccounted != 0) {
            PlanStep p = new PlanStep("unaccounted-for", unaccounted, 0, 0, 0);
            addEvent(p);
        }
    }

    public final int size() {
        return entries.size();
    }

    /** Returns the XML of all entries, sorted */
    public final String buildReport() {
        StringBuffer str = new StringBuffer();

        // Sort the entries
        ArrayList sorted = TraceUtil.hashtableValues(entries);
        // The report order is whatever TraceUtil.sort imposes on the TraceEvent values.
        TraceUtil.sort(sorted);
        for (Iterator it = sorted.iterator(); it.hasNext(); ) {
            TraceEvent te = (TraceEvent) it.next();
            // Each entry starts with a newline, so the result begins with one; an empty registry
            // yields "".
            str.append("\n" + te.toXml());
        }
        return str.toString();
    }

    /** Sum of the total elapsed time of all entries */
    public final long totalElapsed() {
        long total = 0;
        Enumeration en = entries.keys();
        while (en.hasMoreElements()) {
            Object key = en.nextElement();
            TraceEvent rx = (TraceEvent)entries.get(key);
            total += rx.getTotalElapsed();
        }
        return total;
    }

    /** Total elapsed time of the entry with the given key, 0 if there is none */
    public final long elapsedFor(String operation) {
        long total = 0;
        // The lookup is by exact key; a missing key yields 0 rather than an error.
        Object rx = entries.get(operation);
        if (rx == null) {
            return total;
        } else {
            return ((TraceEvent)rx).getTotalElapsed();
        }
    }

}  //end of class StatsRegistry
