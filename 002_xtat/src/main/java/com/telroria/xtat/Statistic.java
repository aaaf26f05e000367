/*
 * Accumulates the counters and times for one call type. add and subtract combine it with another
 * Statistic, and toXml renders it as a single statistic element. Times are in whichever unit the
 * clock resolution gives, as the field comment notes.
 */
package com.telroria.xtat;

public final class Statistic {

  // measured time:
  // resolution can be centiseconds (10**4 microseconds) or
  // microseconds depending upon the current clock resolution
  long count=0;
  long cpu=0;
  long elapsed=0;
  long pio=0;
  long consistent=0;
  long current=0;
  long misses=0;
  long rows=0;

  public Statistic() {
  }

  public Statistic(long count, long cpu,
                   long elapsed, long pio,
                   long consistent, long current, long misses, long rows) {
    this.count = count;
    this.cpu = cpu;
    this.elapsed = elapsed;
    this.pio = pio;
    this.consistent = consistent;
    this.current = current;
    this.misses = misses;
    this.rows = rows;
  }

  /**
   * Adds every field of stat into this one; stat itself is only read.
   */
  public final void add(Statistic stat) {
    this.count += stat.count;
    this.cpu += stat.cpu;
    this.elapsed += stat.elapsed;
    this.pio += stat.pio;
    this.consistent += stat.consistent;
    this.current += stat.current;
    this.misses += stat.misses;
    this.rows += stat.rows;
  }

  /**
   * count, misses and rows are never subtracted. With compatibility true, only cpu and elapsed
   * change, e.g. subtracting cpu 30 from cpu 100 leaves 70 while pio stays as it was.
   */
  public final void subtract(Statistic stat, boolean compatibility) {
    // times are always subtracted
    this.cpu -= stat.cpu;
    this.elapsed -= stat.elapsed;
    // others only subtracted if not in compatibility mode
    if (!compatibility) {
      this.pio -= stat.pio;
      this.consistent -= stat.consistent;
      this.current -= stat.current;
    }
  }

  public final String toXml(String call) {
    String xml = ""; 
    xml += "<statistic";
    xml += " call='" + call + "'";
    xml += " misses='" + this.misses + "'";
    xml += " count='" + this.count + "'";
    xml += " cpu='" + this.cpu + "'";
    xml += " elapsed='" + this.elapsed + "'";
    xml += " pio='" + this.pio + "'";
    // lio is not stored but derived as consistent plus current, e.g. 40 and 2 give lio='42'.
    xml += " lio='" + (this.consistent + this.current) + "'";
    xml += " consistent='" + this.consistent + "'";
    xml += " current='" + this.current + "'";
    xml += " rows='" + this.rows + "'/>";

    return xml;
  }

}
