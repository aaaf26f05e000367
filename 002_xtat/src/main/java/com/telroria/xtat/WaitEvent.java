package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of a WAIT line.
 * 
 */
public final class WaitEvent extends DumpableRecord {

    /**
     * Arguments map by position: cursor, nam, ela, p1 to p3 and tim.
     */
    public WaitEvent(final long cursor, final String name, final long elapsed, final long p1, final long p2,
            final long p3, final BigInteger timestamp) {

        this.cursor = cursor;
        this.name = name;
        this.elapsed = elapsed;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.timestamp = timestamp;
    }

    /**
     * Cursor number.
     */
    public long cursor;

    /**
     * Name of the wait event.
     */
    public String name;

    /**
     * Third parameter.
     */
    public long p3;

    /**
     * Second parameter.
     */
    public long p2;

    /**
     * First parameter.
     */
    public long p1;

    /**
     * Elapsed time.
     */
    public long elapsed;

    /**
     * Timestamp (tim).
     */
    public BigInteger timestamp;
}
