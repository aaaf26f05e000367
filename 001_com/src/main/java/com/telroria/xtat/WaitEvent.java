package com.telroria.xtat;

import java.math.BigInteger;

public final class WaitEvent extends ReflectiveRecord {
    
    public long   sequence;
    public String name;
    public long   offset;
  
    public long   time;

    public long   cpuTime;
  
    public long   waits;
    public BigInteger   value;

    /**
     * The argument r is stored as waits. toString dumps every field declared in this class.
     */
    public WaitEvent(long s, String n, long o, long t, long c, long r, BigInteger v) {

      sequence         = s;
      name             = n;
      offset           = o;

      time             = t;

      cpuTime          = c;
      
      waits            = r;
      value            = v;

    }

}
