package com.telroria.xtat;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public final class Group {
    
    public long      cursor;
    public ArrayList binds;

    /**
     * The cursor number and binds of a BINDS block. The binds list is kept by reference, not copied.
     */
    public Group (long c, ArrayList b) {

      cursor   = c;
      binds    = b;

    }

}
