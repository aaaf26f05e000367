/*
 * Groups four Statistics accumulators for parse, execute, fetch and total calls and renders them
 * as XML statistic elements. accumulate folds another instance in bucket by bucket, and toXml
 * writes the four rows followed by averages derived from the total row.
 */
package com.telroria.xtat;

/** Parse, execute, fetch and total statistics.
 */
public final class TraceStatistics {

    /**
     * These fields are package-private, so code in the same package reads and fills them directly.
     */
    Statistics parseStats;
    Statistics executeStats;
    Statistics fetchStats;
    Statistics totalStats;

    public TraceStatistics() {
        parseStats = new Statistics();
        executeStats = new Statistics();
        fetchStats = new Statistics();
        totalStats = new Statistics();
    }

    /** Add to this set of statistics the values of another statistics */
    public final void accumulate(TraceStatistics other) {
        // Each bucket is added only to its own counterpart; nothing here feeds parse, execute or
        // fetch into the total.
        parseStats.add(other.parseStats);
        executeStats.add(other.executeStats);
        fetchStats.add(other.fetchStats);
        totalStats.add(other.totalStats);
    }

    public final String toXml() {

        String s = "";

        // Global statistics
        s += parseStats.toXml("Parse");
        s += "\n" + executeStats.toXml("Execute");
        s += "\n" + fetchStats.toXml("Fetch");
        s += "\n" +	totalStats.toXml("Total");

        // Totals used for the averages
        long n;
        // Converting to double makes the divisions below fractional, and the final cast to long
        // truncates; for example, elapsed 1000 over 3 executions prints 333.
        double count = totalStats.count;
        double misses = totalStats.misses;
        double cpu = totalStats.cpu;
        double elapsed = totalStats.elapsed;
        double pio = totalStats.pio;
        double consistent = totalStats.consistentGets;
        double current = totalStats.currentGets;
        double rows = totalStats.rows;

        // Average per execution
        if (executeStats.count > 1) {
            n = executeStats.count;
            s += "\n<statistic";
            s += " call='Average (per execution)'";
            s += " misses='" + (long)(misses/n) + "'";
            s += " count='" + (long)(count/n) + "'";
            s += " cpu='" + (long)(cpu/n) + "'";
            s += " elapsed='" + (long)(elapsed/n) + "'";
            s += " pio='" + (long)(pio/n) + "'";
            s += " lio='" + (long)((consistent+current)/n) + "'";
            s += " consistent='" + (long)(consistent/n) + "'";
            s += " current='" + (long)(current/n) + "'";
            s += " rows='" + (long)(rows/n) + "'";
            s += "/>";
        }

        // Average per rows
        if (totalStats.rows > 1) {
            n = totalStats.rows;
            s += "\n<statistic";
            s += " call='Average (per row)'";
            s += " misses='" + (long)(misses/n) + "'";
            s += " count='" + (long)(count/n) + "'";
            s += " cpu='" + (long)(cpu/n) + "'";
            s += " elapsed='" + (long)(elapsed/n) + "'";
            s += " pio='" + (long)(pio/n) + "'";
            s += " lio='" + (long)((consistent+current)/n) + "'";
            s += " consistent='" + (long)(consistent/n) + "'";
            s += " current='" + (long)(current/n) + "'";
            s += " rows='" + (long)(rows/n) + "'";
            s += "/>";
        }
        return s;
    } // toXml

} // end of TraceStatistics
