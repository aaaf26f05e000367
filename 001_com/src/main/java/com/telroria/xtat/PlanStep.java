package com.telroria.xtat;

/**
 * One plan step with optimizer cost and cardinality. parentId refers to another step's id.
 */
public final class PlanStep {
	String operation;

	long id;

	long parentId;
	
	long cost;

	long cardinality;

	public PlanStep(String operation, long id, long parentId, long cost, long cardinality) {
		this.operation = operation;
		this.id = id;
		this.parentId = parentId;
		this.cost = cost;
		this.cardinality = cardinality;
	}
}
