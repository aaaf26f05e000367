package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of an ERROR line.
 * 
 */
public final class LabeledValue {

    /**
     * Arguments are stored as given, with the BigInteger reference kept.
     */
    public LabeledValue(final long cursor, final String errorCode, final BigInteger timestamp) {

        this.cursor = cursor;
        this.errorCode = errorCode;
        this.timestamp = timestamp;
    }

    /**
     * Cursor number.
     */
    public long cursor;

    /**
     * Timestamp (tim).
     */
    public BigInteger timestamp;

    /**
     * Error code (err), as text.
     */
    public String errorCode;
}
