/*
 * Accumulates per-call statistics: count, cpu, elapsed, physical reads, consistent and current
 * gets, misses and rows. add sums every field, while subtract changes only cpu, elapsed, pio and
 * the two get counts. toXml emits one statistic element tagged with the given call name.
 */
package com.telroria.xtat;

public final class Statistics {
	long count = 0;
	long cpu = 0;
	long elapsed = 0;
	long pio = 0;
	long consistentGets = 0;
	long currentGets = 0;
	long misses = 0;
	long rows = 0;

	public Statistics() {
	}

	public Statistics(long count, long cpu, long elapsed, long pio, long consistentGets,
			long currentGets, long misses, long rows) {
		// a single call is always counted once, the passed count is ignored
		this.count = 1;
		this.cpu = cpu;
		this.elapsed = elapsed;
		this.pio = pio;
		this.consistentGets = consistentGets;
		this.currentGets = currentGets;
		this.misses = misses;
		this.rows = rows;
	}

	public final void add(Statistics stats) {
		count = count + stats.count;
		cpu = cpu + stats.cpu;
		elapsed = elapsed + stats.elapsed;
		pio = pio + stats.pio;
		consistentGets = consistentGets + stats.consistentGets;
		currentGets = currentGets + stats.currentGets;
		misses = misses + stats.misses;
		rows = rows + stats.rows;
	}

	/**
	 * count, misses and rows stay unchanged, so subtracting one instance from another lowers only
	 * the time and I/O figures.
	 */
	public final void subtract(Statistics stats) {
		cpu = cpu - stats.cpu;
		elapsed = elapsed - stats.elapsed;
		pio = pio - stats.pio;
		consistentGets = consistentGets - stats.consistentGets;
		currentGets = currentGets - stats.currentGets;
	}

	public final String toXml(String call) {
		StringBuffer result = new StringBuffer();
		result.append("<statistic");
		result.append(" call" + "=" + "'" + call + "'");
		result.append(" misses" + "=" + "'" + misses + "'");
		result.append(" count" + "=" + "'" + count + "'");
		result.append(" cpu" + "=" + "'" + cpu + "'");
		result.append(" elapsed" + "=" + "'" + elapsed + "'");
		result.append(" pio" + "=" + "'" + pio + "'");
		// lio is derived rather than stored. For example, consistent 40 and current 2 give lio 42.
		result.append(" lio" + "=" + "'" + (consistentGets + currentGets)
				+ "'");
		result.append(" consistent" + "=" + "'" + consistentGets + "'");
		result.append(" current" + "=" + "'" + currentGets + "'");
		result.append(" rows" + "=" + "'" + rows + "'");
		result.append("/>");
		return result.toString();
	}
};
