package com.telroria.xtat;

/**
 *  a sample of timing data
 */
public final class TimingSample {
    String name;
    public long value;
    long min;
    long max;
    long avg;

    /**
     * samplecount is stored in avg. Callers here pass -1 or 0 for the last three values.
     */
    public TimingSample(String name,long value, long minvalue, long maxvalue, long samplecount) {
        this.name=name;
        this.value=value;
        this.min=minvalue;
        this.max=maxvalue;
        this.avg=samplecount;
    }

}
