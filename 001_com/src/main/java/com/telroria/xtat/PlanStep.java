package com.telroria.xtat;

/**
 * One timed event of a profile: its name, elapsed time and, for a wait, the parameters p1 to p3.
 */
public final class PlanStep {
	String name;

	long elapsed;

	long p1;
	
	long p2;

	long p3;

	public PlanStep(String name, long elapsed, long p1, long p2, long p3) {
		this.name = name;
		this.elapsed = elapsed;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}
}
