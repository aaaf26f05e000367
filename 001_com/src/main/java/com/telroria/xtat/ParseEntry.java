package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of a PARSE line. EXEC and FETCH lines carry the same values, so ExecEntry and FetchEntry
 * share this body.
 */
public class ParseEntry extends ReflectiveRecord
{
	public long cursor;
	public long depth;
	public long elapsed;
	public long pio;
	public long consistentGets;
	public long currentGets;
	public long misses;
	public long rows;
	public long valueI;
	public long valueJ;
	public BigInteger sqlText;
	public long valueK;

	/**
	 * Instantiates the object.
	 * 
	 * @param cursor identifier of the cursor (-1 for RPC EXEC)
	 * @param c CPU time, kept in depth
	 * @param e elapsed time
	 * @param p physical reads
	 * @param cr consistent reads
	 * @param cu current reads
	 * @param mis library cache misses
	 * @param r rows processed
	 * @param dep recursive depth, kept in valueI
	 * @param og optimizer goal, kept in valueJ
	 * @param tim timestamp, kept in sqlText (null for RPC EXEC)
	 * @param plh plan hash value, kept in valueK
	 */
	public ParseEntry(final long cursor, final long c, final long e, final long p,
	                  final long cr, final long cu, final long mis, final long r,
	                  final long dep, final long og, final BigInteger tim, final long plh)
	{
		super();
		this.cursor = cursor;
		this.depth = c;
		this.elapsed = e;
		this.pio = p;
		this.consistentGets = cr;
		this.currentGets = cu;
		this.misses = mis;
		this.rows = r;
		this.valueI = dep;
		this.valueJ = og;
		this.sqlText = tim;
		this.valueK = plh;
	}
}
