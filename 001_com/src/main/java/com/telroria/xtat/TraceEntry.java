package com.telroria.xtat;

/**
 * Values of a STAT line, one line of an execution plan.
 */
public final class TraceEntry extends ReflectiveRecord 
{
	public long cursor;
	public long id;
	public long parentId;
	public long rows;
	public String operation;
	public long consistentReads;
	public long physicalReads;
	public long physicalWrites;
	public long elapsed;
	public long objectId;

	/**
	 * Instantiates the object.
	 * 
	 * @param cursor identifier of the cursor
	 * @param id id of the plan line
	 * @param parentId id of the parent line
	 * @param rows number of rows (cnt)
	 * @param position position (not stored)
	 * @param operation operation of the line
	 * @param objectId object id
	 * @param consistentReads number of consistent reads (cr)
	 * @param physicalReads number of physical reads (r)
	 * @param physicalWrites number of physical writes (w)
	 * @param elapsed elapsed time (time)
	 */
	public TraceEntry(final long cursor,
	                  final long id,
	                  final long parentId,
	                  final long rows,
	                  final long position,
	                  final String operation,
	                  final long objectId,
	                  final long consistentReads,
	                  final long physicalReads,
	                  final long physicalWrites,
	                  final long elapsed)
	{
		// position is accepted but not kept; every other argument maps one-to-one onto the
		// public field of the same name.
		super();
		this.cursor = cursor;
		this.id = id;
		this.parentId = parentId;
		this.rows = rows;
		this.operation = operation;
		this.objectId = objectId;
		this.consistentReads = consistentReads;
		this.physicalReads = physicalReads;
		this.physicalWrites = physicalWrites;
		this.elapsed = elapsed;
	}
}
