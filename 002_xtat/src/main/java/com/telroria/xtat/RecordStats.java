package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of a CLOSE line.
 * 
 */
public final class RecordStats {

    /**
     * Only cursor, depth and timestamp are kept.
     */
    public RecordStats(final long cursor, final long cpu, final long elapsed, final long depth,
            final long type, final BigInteger timestamp) {

        this.cursor = cursor;
        this.depth = depth;
        this.timestamp = timestamp;

        // not used: cpu / elapsed / type
    }

    /**
     * Cursor number.
     */
    public long cursor;

    /**
     * Recursive depth.
     */
    public long depth;

    /**
     * Timestamp (tim).
     */
    public BigInteger timestamp;
}
