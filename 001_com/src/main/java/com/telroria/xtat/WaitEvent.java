package com.telroria.xtat;

import java.math.BigInteger;

public final class WaitEvent extends ReflectiveRecord {
    
    public long   cursor;
    public String name;
    public long   elapsed;
  
    public long   p1;

    public long   p2;
  
    public long   p3;
    public BigInteger   timestamp;

    /**
     * Values of a WAIT line: cursor number, nam, ela, p1 to p3 and tim. toString dumps every field
     * declared in this class.
     */
    public WaitEvent(long c, String n, long e, long p1, long p2, long p3, BigInteger t) {

      cursor           = c;
      name             = n;
      elapsed          = e;

      this.p1          = p1;

      this.p2          = p2;
      
      this.p3          = p3;
      timestamp        = t;

    }

}
