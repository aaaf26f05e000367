package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Values of a FETCH line, held in the body of ParsedLine.
 * 
 */
public final class FetchRecord extends ParsedLine {

    public FetchRecord(final long cursor, final long c, final long e, final long p, final long cr,
            final long cu, final long mis, final long r, final long dep, final long og,
            final BigInteger tim, final long plh) {

        super(cursor, c, e, p, cr, cu, mis, r, dep, og, tim, plh);
    }
}
