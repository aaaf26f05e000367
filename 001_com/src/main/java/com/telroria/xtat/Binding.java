package com.telroria.xtat;

import java.math.BigInteger;

public final class Binding {
  
    public long   cursor;
    private BigInteger   timestamp;
    public String errorCode;

    /**
     * Values of an ERROR line. Fields are set only here; the timestamp has no accessor in this class.
     */
    public Binding(long c, String e, BigInteger t) {

      cursor           = c;
      errorCode        = e;
      timestamp        = t;

    }
    
}
