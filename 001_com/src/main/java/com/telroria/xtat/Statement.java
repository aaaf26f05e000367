package com.telroria.xtat;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * The first constructor builds a node with depth and children and no SQL text. The second builds a
 * record with SQL text, depth 0 and no children.
 */
public final class Statement extends ReflectiveRecord {
    
    public long               startTime;
    public long               cpuTime;
    public long               elapsedTime;
    public long               logicalReads;

    public BigInteger          sqlHash;
    public long               rowsProcessed;

    public String             sqlText;
    
    public long               depth;
    
    @SuppressWarnings("unchecked")
    public ArrayList           children;

    @SuppressWarnings("unchecked")
    public Statement(long s, long c, long e, long l, BigInteger q, long r, long d, ArrayList children) {

      startTime     = s;
      cpuTime       = c;
      elapsedTime   = e;
      logicalReads  = l;
      sqlHash       = q;
      rowsProcessed = r;
      depth         = d;
      
      // The list is stored by reference, so later changes to it show in this statement.
      this.children = children;

    }

    public Statement(long s, long c, long e, long l, BigInteger q, long r, String t) {

      startTime     = s;
      cpuTime       = c;
      elapsedTime   = e;
      logicalReads  = l;
      sqlHash       = q;
      rowsProcessed = r;
      sqlText       = t;

    }

}
