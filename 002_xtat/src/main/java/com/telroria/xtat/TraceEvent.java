package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of a PARSE ERROR line, with the statement built from its text lines.
 * 
 */
public final class TraceEvent {

    /**
     * Arguments are kept as given.
     */
    public TraceEvent(final long cursor, final long depth, final BigInteger timestamp, final long errorCode,
            final SqlStatement statement) {

        this.cursor = cursor;
        this.depth = depth;
        this.timestamp = timestamp;
        this.errorCode = errorCode;
        this.statement = statement;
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

    /**
     * Error code (err).
     */
    public long errorCode;

    /**
     * The statement that failed to parse.
     */
    public SqlStatement statement;
}
