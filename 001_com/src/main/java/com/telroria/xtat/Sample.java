package com.telroria.xtat;

final class Sample implements Comparable {
	long cpu;
	long elapsed;
	long pio;
	long totalCpu;
	long totalElapsed;
	long count;

	public Sample(TraceEvent te, long cpu, long elapsed, long pio,
			long totalCpu, long totalElapsed) {
		this.cpu = cpu;
		this.elapsed = elapsed;
		this.pio = pio;
		this.totalCpu = totalCpu;
		this.totalElapsed = totalElapsed;
		this.count = 1;
	}

	/**
	 * Only the totals grow here. count changes only through increment.
	 */
	public final void accumulate(long cpu, long elapsed) {
		totalCpu = totalCpu + cpu;
		totalElapsed = totalElapsed + elapsed;
	}

	public final void increment() {
		count++;
	}

	@Override
	public int compareTo(Object o) {
		Sample b = (Sample) o;
		if (totalElapsed < b.totalElapsed) {
			return -1;
		}
		else if (totalElapsed == b.totalElapsed) {
			//more calls is "more important"
			if (count < b.count) {
				return -1;
			}
			else if (count == b.count) {
				return 0;
			}
		}

		return 1;
	}
}
