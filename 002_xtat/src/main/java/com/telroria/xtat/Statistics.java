package com.telroria.xtat;

/**
 * Footer aggregating statistics.
 * 
 */
public final class Statistics extends DumpableRecord {

    /**
     * Arguments map to fields: count to executions, fetchcount to fetches, parseSchemaName to
     * sqlText, recursivelyCalled to rows.
     */
    public Statistics(final long count, final long elapsed, final long cpu, final long fetchcount,
            final long disk, final String parseSchemaName, final long recursivelyCalled, final long s1,
            final long s2, final long s3, final long s4) {

        this.executions = count;
        this.elapsed = elapsed;
        this.cpu = cpu;
        this.fetches = fetchcount;
        this.sqlText = parseSchemaName;
        this.rows = recursivelyCalled;

        // not used: disk, s1, s2, s3, s4

        this.minElapsed = -1;
        this.maxElapsed = -1;
        this.minCpu = -1;
        this.maxCpu = -1;

    }

    /**
     * Number of times the instruction has been executed.
     */
    public long executions;

    /**
     * The elapsed time.
     */
    public long elapsed;

    /**
     * The text of the instruction.
     */
    public String sqlText;

    /**
     * The cpu time.
     */
    public long cpu;

    /**
     * Min elapsed time.
     */
    public long minElapsed;

    /**
     * Max elapsed time.
     */
    public long maxElapsed;

    /**
     * Min cpu time.
     */
    public long minCpu;

    /**
     * Max cpu time.
     */
    public long maxCpu;

    /**
     * Number of rows processed.
     */
    public long rows;

    /**
     * Number of fetch calls.
     */
    public long fetches;
};
