package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of a PARSE, EXEC, RPC EXEC or FETCH line. The subclasses name the line; the body is here.
 * 
 */
public abstract class ParsedLine extends DumpableRecord {

    /**
     * RPC EXEC lines pass cursor -1 and a null tim. A negative e= marks the line questionable.
     */
    public ParsedLine(final long cursor, final long c, final long e, final long p, final long cr,
            final long cu, final long mis, final long r, final long dep, final long og,
            final BigInteger tim, final long plh) {

        this.cursorId = cursor;
        this.cpu = c;
        this.elapsed = e;
        this.pio = p;
        this.consistent = cr;
        this.current = cu;
        this.misses = mis;
        this.rows = r;
        this.depth = dep;
        this.goal = og;
        this.timestamp = tim;
        this.planHash = plh;
        this.questionable = (e < 0);
    }

    /**
     * Cursor number.
     */
    public long cursorId;

    /**
     * CPU time.
     */
    public long cpu;

    /**
     * Elapsed time.
     */
    public long elapsed;

    /**
     * Physical reads.
     */
    public long pio;

    /**
     * Consistent reads.
     */
    public long consistent;

    /**
     * Current reads.
     */
    public long current;

    /**
     * Library cache misses.
     */
    public long misses;

    /**
     * Rows processed.
     */
    public long rows;

    /**
     * Recursive depth.
     */
    public long depth;

    /**
     * Optimizer goal.
     */
    public long goal;

    /**
     * Timestamp (tim).
     */
    public BigInteger timestamp;

    /**
     * Plan hash value, -1 when the line has none.
     */
    public long planHash;

    /**
     * Whether the elapsed time cannot be right.
     */
    public boolean questionable;
}
