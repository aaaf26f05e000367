package com.telroria.xtat;

/**
 * Values of a single entry parsed from the trace file.
 */
public final class TraceEntry extends ReflectiveRecord 
{
	public long cursor;
	public long depth;
	public long cpuTime;
	public long elapsedTime;
	public String sqlText;
	public long rowsProcessed;
	public long consistentGets;
	public long currentGets;
	public long diskReads;
	public long objectId;

	/**
	 * Instantiates the object.
	 * 
	 * @param cursor identifier of the cursor
	 * @param depth depth
	 * @param cpuTime CPU time
	 * @param elapsedTime elapsed time
	 * @param timeOffset time offset (not stored)
	 * @param sqlText text of the entry
	 * @param objectId object id
	 * @param rowsProcessed number of rows
	 * @param consistentGets number of consistent reads
	 * @param currentGets number of current reads
	 * @param diskReads number of disk reads
	 */
	public TraceEntry(final long cursor,
	                  final long depth,
	                  final long cpuTime,
	                  final long elapsedTime,
	                  final long timeOffset,
	                  final String sqlText,
	                  final long objectId,
	                  final long rowsProcessed,
	                  final long consistentGets,
	                  final long currentGets,
	                  final long diskReads)
	{
		// timeOffset is accepted but not kept; every other argument maps one-to-one onto the
		// public field of the same name. TraceFileReader uses sqlText as the plan line name.
		super();
		this.cursor = cursor;
		this.depth = depth;
		this.cpuTime = cpuTime;
		this.elapsedTime = elapsedTime;
		this.sqlText = sqlText;
		this.objectId = objectId;
		this.rowsProcessed = rowsProcessed;
		this.consistentGets = consistentGets;
		this.currentGets = currentGets;
		this.diskReads = diskReads;
	}
}
