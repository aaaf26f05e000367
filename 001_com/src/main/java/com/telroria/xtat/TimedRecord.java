package com.telroria.xtat;

/** A timed record: timestamp, timings and name, optionally with cpu, io and rows statistics.
 *  A cpu value of -1 means that no statistics are available.
 */
public final class TimedRecord implements Comparable {
    long timestamp;
    long cpuTime;
    long elapsedTime;
    String name;
    long startCpu, currentCpu;
    long startIo, currentIo;
    long startRows, currentRows;
    boolean hasEnd;
    long extraTime;

    public TimedRecord(long timestamp, long cpuTime, long elapsedTime, String name, long cpu, long blocks, long rows) {
        this.timestamp = timestamp;
        this.cpuTime = cpuTime;
        this.elapsedTime = elapsedTime;
        this.name = name;
        // -1 is the "no statistics" marker: hasEnd stays false and the start/current fields keep
        // their default 0.
        if (cpu == -1) {
            this.hasEnd = false;
            return;
        } else {
            this.hasEnd = true;
            // Start and current values begin equal, so their differences are zero until a current
            // value changes.
            this.startCpu = cpu;
            this.currentCpu = cpu;
            this.startIo = blocks;
            this.currentIo = blocks;
            this.startRows = rows;
            this.currentRows = rows;
        }
    }

    // orders by descending timestamp
    public final int compareTo(Object o) {
        // A later timestamp sorts first; equal timestamps compare as 0 whatever the names.
        TimedRecord other = (TimedRecord)o;
        if (other.timestamp < timestamp) {
            return -1;
        } else if (other.timestamp == timestamp) {
            return 0;
        } else {
            return 1;
        }
    }
}  // end of class TimedRecord
