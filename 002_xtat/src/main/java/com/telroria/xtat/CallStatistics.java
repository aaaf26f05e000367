/*
 * Keeps four Statistic accumulators, one each for parse, execute, fetch and total. add merges
 * another instance phase by phase. toXml renders the four as statistic elements and then appends
 * up to two average rows, which are derived only from the total figures and divided either by the
 * execute count or by the total row count.
 */
package com.telroria.xtat;

// represents statistics with cpu, elapsed time etc per parse, execute, fetch and total
public final class CallStatistics {

  Statistic parse = new Statistic();
  Statistic execute = new Statistic();
  Statistic fetch = new Statistic();
  Statistic total = new Statistic();

  /**
   * Sums each phase of toAdd into this instance; Statistic.add only reads its argument, so toAdd
   * is left unchanged.
   */
  public final void add(CallStatistics toAdd) {
    parse.add(toAdd.parse);
    execute.add(toAdd.execute);
    fetch.add(toAdd.fetch);
    total.add(toAdd.total);
  }

  public final String toXml() {
    String xml = "";

    xml += this.parse.toXml("Parse");
    xml += "\n" + this.execute.toXml("Execute");
    xml += "\n" + this.fetch.toXml("Fetch");
    xml += "\n" + this.total.toXml("Total");
    // add average per execution and per row
    double totalMisses = this.total.misses;
    // The totals are widened to double so the divisions below are floating point; each quotient is
    // then truncated toward zero by the long cast.
    double totalCount = this.total.count;
    double totalCpu = this.total.cpu;
    double totalElapsed = this.total.elapsed;
    double totalPio = this.total.pio;
    double totalConsistent = this.total.consistent;
    double totalCurrent = this.total.current;
    double totalRows = this.total.rows;
    // add only if average is meaningful
    if (this.execute.count > 1) {
      xml += "\n<statistic";
      xml += " call='" + "Average (per execution)" + "'";
      xml += " misses='" + (long) (totalMisses / this.execute.count) + "'";
      xml += " count='" + (long) (totalCount / this.execute.count) + "'";
      xml += " cpu='" + (long) (totalCpu / this.execute.count) + "'";
      xml += " elapsed='" + (long) (totalElapsed / this.execute.count) + "'";
      xml += " pio='" + (long) (totalPio / this.execute.count) + "'";
      // lio sums consistent and current before dividing, so it can exceed the two written averages
      // added together, e.g. 5 and 5 over 2 executions give lio='5' but consistent='2' and
      // current='2'.
      xml += " lio='" + (long) ((totalConsistent + totalCurrent) / this.execute.count) + "'";
      xml += " consistent='" + (long) (totalConsistent / this.execute.count) + "'";
      xml += " current='" + (long) (totalCurrent / this.execute.count) + "'";
      xml += " rows='" + (long) (totalRows / this.execute.count) + "'/>";
    }
    // add only if average is meaningful
    if (this.total.rows > 1) {
      xml += "\n<statistic";
      xml += " call='" + "Average (per row)" + "'";
      xml += " misses='" + (long) (totalMisses / this.total.rows) + "'";
      xml += " count='" + (long) (totalCount / this.total.rows) + "'";
      xml += " cpu='" + (long) (totalCpu / this.total.rows) + "'";
      xml += " elapsed='" + (long) (totalElapsed / this.total.rows) + "'";
      xml += " pio='" + (long) (totalPio / this.total.rows) + "'";
      xml += " lio='" + (long) ((totalConsistent + totalCurrent) / this.total.rows) + "'";
      xml += " consistent='" + (long) (totalConsistent / this.total.rows) + "'";
      xml += " current='" + (long) (totalCurrent / this.total.rows) + "'";
      // Total rows divided by itself, so this attribute is always 1 in the per-row element.
      xml += " rows='" + (long) (totalRows / this.total.rows) + "'/>";
    }

    return xml;
  }

}
