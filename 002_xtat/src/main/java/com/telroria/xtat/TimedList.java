package com.telroria.xtat;

import java.util.ArrayList;

/**
 * Lookup list.
 * 
 */
public final class TimedList {

    /**
     * The list is kept by reference, so later changes to it show through entries.
     */
    public TimedList(final long timestamp, final ArrayList list) {

        this.timestamp = timestamp;
        this.entries = list;
    }

    /**
     * Entries in the list.
     */
    public ArrayList entries;

    /**
     * Timestamp.
     */
    public long timestamp;
}
