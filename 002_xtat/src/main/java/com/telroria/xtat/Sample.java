package com.telroria.xtat;

/**
 * A sample of (maybe multiple) sensor readings.
 * 
 */
public final class Sample extends DumpableRecord {

    /**
     * size is stored as count. min, max and sum are kept as given, with no check that they agree.
     */
    public Sample(final long size, final long min, final long max, final long sum, final String label) {

        this.count = size;
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.label = label;
    }

    /**
     * Number of values represented by this sample.
     */
    public long count;

    /**
     * Maximum value recorded.
     */
    public long max;

    /**
     * Minimum value recorded.
     */
    public long min;

    /**
     * Sum of all values recorded.
     */
    public long sum;

    /**
     * Name of the sensor associated with this sample.
     */
    public String label;
}
