package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of an XCTEND line: whether it is a rollback, and its timestamp.
 * 
 */
public final class Flag extends DumpableRecord {

    /**
     * timestamp keeps the given BigInteger reference.
     */
    public Flag(final boolean rollback, final boolean readOnly, final BigInteger timestamp) {

        this.rollback = rollback;
        this.timestamp = timestamp;

        // not used: readOnly
    }

    /**
     * Timestamp (tim), null when the line has none.
     */
    public BigInteger timestamp;

    /**
     * Whether the transaction ended with a rollback.
     */
    public boolean rollback;
}
