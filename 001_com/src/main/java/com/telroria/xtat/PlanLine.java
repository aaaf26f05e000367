package com.telroria.xtat;

/** A line of an execution plan: id, parent id, rows and operation, optionally with elapsed, pio and
 *  lio statistics. An elapsed value of -1 means that no statistics are available.
 */
public final class PlanLine implements Comparable {
    long id;
    long parentId;
    long rows;
    String operation;
    long cumElapsed, elapsed;
    long cumPio, pio;
    long cumLio, lio;
    boolean hasStats;
    long level;

    public PlanLine(long id, long parentId, long rows, String operation, long elapsed, long pio, long lio) {
        this.id = id;
        this.parentId = parentId;
        this.rows = rows;
        this.operation = operation;
        // -1 is the "no statistics" marker: hasStats stays false and the counters keep
        // their default 0.
        if (elapsed == -1) {
            this.hasStats = false;
            return;
        } else {
            this.hasStats = true;
            // Cumulated and own values begin equal; ExecutionPlan.addLine later subtracts the
            // children from the own value only.
            this.cumElapsed = elapsed;
            this.elapsed = elapsed;
            this.cumPio = pio;
            this.pio = pio;
            this.cumLio = lio;
            this.lio = lio;
        }
    }

    // orders by descending id
    public final int compareTo(Object o) {
        // A higher id sorts first; equal ids compare as 0 whatever the operations.
        PlanLine other = (PlanLine)o;
        if (other.id < id) {
            return -1;
        } else if (other.id == id) {
            return 0;
        } else {
            return 1;
        }
    }
}  // end of class PlanLine
