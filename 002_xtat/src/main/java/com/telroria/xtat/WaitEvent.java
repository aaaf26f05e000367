package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Timed event imported from RAW waits traces.
 * 
 */
public final class WaitEvent extends DumpableRecord {

    /**
     * Arguments shift by position: count to id, bits to name, elapsed to start, min to end, max to
     * min, sum to max, flags to total.
     */
    public WaitEvent(final long count, final String bits, final long elapsed, final long min, final long max,
            final long sum, final BigInteger flags) {

        this.id = count;
        this.name = bits;
        this.start = elapsed;
        this.end = min;
        this.min = max;
        this.max = sum;
        this.total = flags;
    }

    /**
     * Identifier of the event.
     */
    public long id;

    /**
     * Name of the wait event.
     */
    public String name;

    /**
     * Maximum value.
     */
    public long max;

    /**
     * Minimum value.
     */
    public long min;

    /**
     * End value.
     */
    public long end;

    /**
     * Start value.
     */
    public long start;

    /**
     * Total.
     */
    public BigInteger total;
}
