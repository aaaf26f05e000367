package com.telroria.xtat;

import java.util.ArrayList;

/**
 * The cursor number and binds of a BINDS block.
 * 
 */
public final class TimedList {

    /**
     * The list is kept by reference, so later changes to it show through binds.
     */
    public TimedList(final long cursor, final ArrayList binds) {

        this.cursor = cursor;
        this.binds = binds;
    }

    /**
     * Binds of the block.
     */
    public ArrayList binds;

    /**
     * Cursor number.
     */
    public long cursor;
}
