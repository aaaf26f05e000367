package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Flag together with an aggregated counter.
 * 
 */
public final class Flag extends DumpableRecord {

    /**
     * enabled comes from enable, and total keeps the given BigInteger reference.
     */
    public Flag(final boolean enable, final boolean link, final BigInteger total) {

        this.enabled = enable;
        this.total = total;

        // not used: link
    }

    /**
     * Aggregated counter.
     */
    public BigInteger total;

    /**
     * Whether this flag is enabled.
     */
    public boolean enabled;
}
