package com.telroria.xtat;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * The first constructor holds a PARSE ERROR line with its error code and the error's text lines, and
 * no sql id. The second holds a PARSING IN CURSOR line with its sql id, error code 0 and no lines.
 */
public final class Statement extends ReflectiveRecord {
    
    public long               cursor;
    public long               depth;
    public long               userId;
    public long               commandType;

    public BigInteger          timestamp;
    public long               hashValue;

    public String             sqlId;
    
    public long               errorCode;
    
    @SuppressWarnings("unchecked")
    public ArrayList           sqlLines;

    @SuppressWarnings("unchecked")
    public Statement(long c, long d, long u, long o, BigInteger t, long h, long e, ArrayList sqlLines) {

      cursor        = c;
      depth         = d;
      userId        = u;
      commandType   = o;
      timestamp     = t;
      hashValue     = h;
      errorCode     = e;
      
      // The list is stored by reference, so later changes to it show in this statement.
      this.sqlLines = sqlLines;

    }

    public Statement(long c, long d, long u, long o, BigInteger t, long h, String s) {

      cursor        = c;
      depth         = d;
      userId        = u;
      commandType   = o;
      timestamp     = t;
      hashValue     = h;
      sqlId         = s;

    }

}
