/*
 * Holds BindSet items in insertion order and renders them as concatenated XML, capped by the
 * configured limit. The addAll method copies every item of another list, so merged lists keep
 * their order.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Iterator;

public final class StatementList {
    
    /**
     * Read once when the class is initialised, so TraceConfig must already exist when
     * StatementList is first used.
     */
    private static TraceConfig  settings                         = TraceConfig.peekInstance();

    @SuppressWarnings("unchecked")
    private ArrayList            items                         = new ArrayList();
    
    public final void addItem (BindSet bs) {
      
      items.add(bs);
      
    }
    
    public final void addAll (StatementList sl) {
      
      Iterator ibs = sl.items.iterator();

      while (ibs.hasNext()) {
        
        BindSet bs = (BindSet)ibs.next();

        addItem(bs);
        
      }
      
    }
    
    public final int size () {
      
      return(items.size());
      
    }

    public final String render () {

      Iterator       sli  = null;
      BindSet        bs   = null;
      StringBuffer   slb  = new StringBuffer();
      
      if (items.size() > 0) {

        int m = 1;
        int n = 1;
        
        sli = items.iterator();

        // n starts at 1, so a limit of 3 renders items 1 to 3. m always equals n and numbers each
        // bind set from 1.
        while (sli.hasNext() && (n <= settings.getLimit())) {
          
          bs = (BindSet)sli.next();
          
          // bind set
          slb.append(bs.toBindSetXml(m));
          m++;

          n++;
          
        }
        
      }
      
      return(slb.toString());
      
    }

}
