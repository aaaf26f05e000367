package com.telroria.xtat;

import java.math.BigInteger;

public final class Binding {
  
    public long   position;
    private BigInteger   number;
    public String name;

    /**
     * Fields are set only here; the number has no accessor in this class.
     */
    public Binding(long p, String n, BigInteger nu) {

      position         = p;
      name             = n;
      number           = nu;

    }
    
}
