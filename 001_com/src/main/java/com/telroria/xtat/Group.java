package com.telroria.xtat;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public final class Group {
    
    public long      position;
    public ArrayList entries;

    /**
     * The entries list is kept by reference, not copied.
     */
    public Group (long p, ArrayList e) {

      position = p;
      entries  = e;

    }

}
