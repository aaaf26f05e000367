/*
 * Sample keeps running block and elapsed totals and a call count for one p1, p2, p3 combination.
 * accumulate adds totals, increment bumps the count separately, and compareTo orders samples by
 * total elapsed, then count.
 */
package com.telroria.xtat;

final class Sample implements Comparable {
	long p1;
	long p2;
	long p3;
	long totalBlocks;
	long totalElapsed;
	long count;

	public Sample(TraceEvent te, long p1, long p2, long p3,
			long totalBlocks, long totalElapsed) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.totalBlocks = totalBlocks;
		this.totalElapsed = totalElapsed;
		// The constructor already counts its first occurrence.
		this.count = 1;
	}

	/**
	 * Only the totals grow here. count changes only through increment.
	 */
	public final void accumulate(long blocks, long elapsed) {
		totalBlocks = totalBlocks + blocks;
		totalElapsed = totalElapsed + elapsed;
	}

	public final void increment() {
		count++;
	}

	@Override
	public int compareTo(Object o) {
		Sample b = (Sample) o;
		// Ascending order. Equal elapsed 50 with counts 3 and 5 gives -1.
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
