package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Statistics about a specific row source operation found in a record.
 * 
 */
public final class RecordStats {

    /**
     * Only sequence, count and uid are kept: count is stored as elapsed and uid as digest.
     */
    public RecordStats(final long sequence, final long depth, final long rows, final long count,
            final long cpu, final BigInteger uid) {

        this.sequence = sequence;
        this.elapsed = count;
        this.digest = uid;

        // not used: depth / rows / cpu
    }

    /**
     * Cursor number.
     */
    public long sequence;

    /**
     * Elapsed time.
     */
    public long elapsed;

    /**
     * UID of the row source operation.
     */
    public BigInteger digest;
}
