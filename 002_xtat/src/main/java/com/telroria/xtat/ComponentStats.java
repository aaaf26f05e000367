/*
 * Holds running count, block and elapsed totals for one component of a wait event, identified by
 * file, block and reason, so EventTotals can merge components through addCounts and sort them by
 * compareTo.
 */
package com.telroria.xtat;

final class ComponentStats implements Comparable
{
    long file;
    long block;
    long reason;
    long count;
    long blocks;  // db file scattered read, db file sequential read, ...
    long elapsed;

    /**
     * parent is not kept.
     */
    public ComponentStats(EventTotals parent, long file, long block, long reason, long blocks, long elapsed, long count)
    {
        this.file = file;
        this.block = block;
        this.reason = reason;
        this.blocks = blocks;
        this.elapsed = elapsed;
        this.count = count;
    }

    public final void addCounts(long blocks, long elapsed, long count)
    {
        this.blocks += blocks;
        this.elapsed += elapsed;
        this.count += count;
    }

    /**
     * Sorts ascending by elapsed, then by count; equal values in both return 0 even when file,
     * block or reason differ.
     */
    public final int compareTo(Object o)
    {
        ComponentStats that = (ComponentStats) o;
        int result;
        if (this.elapsed < that.elapsed)
            result = -1;
        else if (this.elapsed == that.elapsed)
        {
            if (this.count < that.count)
                result = -1;
            else if (this.count == that.count)
                result = 0;
            else
                result = 1;
        }
        else
            result = 1;
        return result;
    }
}
