package com.telroria.xtat;

/**
 * Values of a PARSING IN CURSOR line.
 * 
 */
public final class Sample extends DumpableRecord {

    /**
     * Arguments are kept as given.
     */
    public Sample(final long cursor, final long userId, final long commandType, final long hashValue, final String sqlId) {

        this.cursor = cursor;
        this.userId = userId;
        this.commandType = commandType;
        this.hashValue = hashValue;
        this.sqlId = sqlId;
    }

    /**
     * Cursor number.
     */
    public long cursor;

    /**
     * Command type (oct).
     */
    public long commandType;

    /**
     * User id (uid).
     */
    public long userId;

    /**
     * Hash value of the statement (hv).
     */
    public long hashValue;

    /**
     * SQL id, null before release 11.
     */
    public String sqlId;
}
