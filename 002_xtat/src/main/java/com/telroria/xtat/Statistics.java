package com.telroria.xtat;

/**
 * Values of a STAT line, one line of an execution plan.
 * 
 */
public final class Statistics extends DumpableRecord {

    /**
     * Arguments map to the fields of the same name.
     */
    public Statistics(final long cursor, final long id, final long parentId, final long rows,
            final long position, final String operation, final long objectId, final long cr,
            final long r, final long w, final long time) {

        this.cursor = cursor;
        this.id = id;
        this.parentId = parentId;
        this.rows = rows;
        this.operation = operation;
        this.objectId = objectId;

        // not used: position, cr, r, w, time

        this.consistentReads = -1;
        this.physicalReads = -1;
        this.physicalWrites = -1;
        this.elapsed = -1;

    }

    /**
     * Cursor number.
     */
    public long cursor;

    /**
     * Id of the plan line.
     */
    public long id;

    /**
     * The operation of the line.
     */
    public String operation;

    /**
     * Id of the parent line.
     */
    public long parentId;

    /**
     * Consistent reads (cr).
     */
    public long consistentReads;

    /**
     * Physical reads (r).
     */
    public long physicalReads;

    /**
     * Physical writes (w).
     */
    public long physicalWrites;

    /**
     * Elapsed time (time).
     */
    public long elapsed;

    /**
     * Object id (obj).
     */
    public long objectId;

    /**
     * Number of rows (cnt).
     */
    public long rows;
};
