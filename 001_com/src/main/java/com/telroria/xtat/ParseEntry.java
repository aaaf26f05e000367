package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of a PARSE line. EXEC and FETCH lines carry the same values, so ExecEntry and FetchEntry
 * share this body.
 */
public class ParseEntry extends ReflectiveRecord
{
	public long cursor;
	public long cpu;
	public long elapsed;
	public long pio;
	public long consistentGets;
	public long currentGets;
	public long misses;
	public long rows;
	public long depth;
	public long goal;
	public BigInteger timestamp;
	public long planHash;

	/**
	 * Instantiates the object.
	 * 
	 * @param cursor identifier of the cursor (-1 for RPC EXEC)
	 * @param c CPU time
	 * @param e elapsed time
	 * @param p physical reads
	 * @param cr consistent reads
	 * @param cu current reads
	 * @param mis library cache misses
	 * @param r rows processed
	 * @param dep recursive depth
	 * @param og optimizer goal
	 * @param tim timestamp (null for RPC EXEC)
	 * @param plh plan hash value
	 */
	public ParseEntry(final long cursor, final long c, final long e, final long p,
	                  final long cr, final long cu, final long mis, final long r,
	                  final long dep, final long og, final BigInteger tim, final long plh)
	{
		super();
		this.cursor = cursor;
		this.cpu = c;
		this.elapsed = e;
		this.pio = p;
		this.consistentGets = cr;
		this.currentGets = cu;
		this.misses = mis;
		this.rows = r;
		this.depth = dep;
		this.goal = og;
		this.timestamp = tim;
		this.planHash = plh;
	}
}
