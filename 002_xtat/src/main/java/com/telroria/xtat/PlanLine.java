/*
 * Holds one plan line's id, parent id, row count, operation text and optional timing and I/O
 * figures.
 */
package com.telroria.xtat;

public final class PlanLine implements Comparable {

    long lineId;
    long parentId;
    long rows;
    long depth;
    String operation;
    long elapsed;
	long cumElapsed;
	long pio;
	long cumPio;
	long lio;
	long cumLio;
    
    boolean hasStats;
    
    public PlanLine(long id, long pid, long rows, String operation, long elapsed, long pio, long lio) {
        this.lineId=id;
        this.parentId=pid;
        this.rows=rows;
        this.operation=operation;
        // An elapsed of -1 means no statistics; otherwise the self and cum fields start equal, and
        // ExecutionPlan.addLine later lowers the self fields as children arrive.
        if (elapsed==-1) {
            this.hasStats=false;
        } else {
            this.hasStats=true;
            this.elapsed=elapsed;
            this.cumElapsed=elapsed;
            this.pio=pio;
            this.cumPio=pio;
            this.lio=lio;
            this.cumLio=lio;
        }
    }

    /**
     * A higher id compares as smaller, so natural ordering runs from the highest id down.
     */
    public final int compareTo(Object o) {
        PlanLine pl = (PlanLine) o;
        int result;
        if (pl.lineId<this.lineId) result=-1;
        else if (pl.lineId==this.lineId) result=0;
        else result=1;
        return result;
    }
}
