package com.telroria.xtat;

import java.math.BigInteger;

/**
 * An event found in the trace file.
 * 
 */
public final class TraceEvent {

    /**
     * Arguments map by position: parentCursor to startTime, bind to endTime, disc to rowCount,
     * errno to duration, cursor to parent.
     */
    public TraceEvent(final long parentCursor, final long bind, final BigInteger disc, final long errno,
            final SqlStatement cursor) {

        this.startTime = parentCursor;
        this.endTime = bind;
        this.rowCount = disc;
        this.duration = errno;
        this.parent = cursor;
    }

    /**
     * Starting time.
     */
    public long startTime;

    /**
     * Ending time.
     */
    public long endTime;

    /**
     * Number of rows processed.
     */
    public BigInteger rowCount;

    /**
     * Event duration.
     */
    public long duration;

    /**
     * Sql to which this trace event refers to.
     */
    public SqlStatement parent;
}
