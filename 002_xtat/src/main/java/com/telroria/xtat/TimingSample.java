package com.telroria.xtat;

/**
 *  a sample of timing data: the event name, its elapsed time and, for a wait, p1 to p3
 */
public final class TimingSample {
    String name;
    public long elapsed;
    long p1;
    long p2;
    long p3;

    /**
     * Callers here pass -1 or 0 for p1 to p3 when the sample is no wait.
     */
    public TimingSample(String name,long elapsed, long p1, long p2, long p3) {
        this.name=name;
        this.elapsed=elapsed;
        this.p1=p1;
        this.p2=p2;
        this.p3=p3;
    }

}
