package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Labeled value used to store (internally cursor) statistics.
 * 
 */
public final class LabeledValue {

    /**
     * Arguments are stored as given, with val going to number and the BigInteger reference kept.
     */
    public LabeledValue(final long id, final String label, final BigInteger val) {

        this.id = id;
        this.label = label;
        this.number = val;
    }

    /**
     * Id.
     */
    public long id;

    /**
     * Value.
     */
    public BigInteger number;

    /**
     * Name of the value.
     */
    public String label;
}
