/*
 * Base class whose toString builds an XML-like string from the fields of the runtime subclass by
 * reflection. Each declared field becomes a tag holding its value. An ArrayList field holds the
 * toString of each element, so lists of ReflectiveRecord objects nest. Errors from reading a field
 * are logged, and the loop continues with the next field.
 */
package com.telroria.xtat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Gives subclasses a toString that dumps their fields as nested tags, e.g.
 * <com.telroria.xtat.WaitEvent><sequence>1</sequence>...</com.telroria.xtat.WaitEvent>.
 */
public abstract class ReflectiveRecord {

    /**
     * <code>logger</code> is the class logger of this class. 
     */
    private static Logger  logger   = Logger.getLogger(ReflectiveRecord.class.getName());
    
    @Override
    public String toString () {
        
      return(dumpFields());
        
    }
    
    private String dumpFields () {
        
        String dump = "<"+getClass().getName()+">";
        
        // getDeclaredFields covers only the runtime class itself, so inherited fields are not
        // dumped, and Java does not guarantee their order.
        Field  f[]  = getClass().getDeclaredFields();
        
        for (int i=0; i<f.length; i++) {

          try {
       
              String type = f[i].getType().getName(); 
              
              String name = f[i].getName();
              
              dump = dump + "<" + name + ">";
              
              // The match is on the declared type name, so a field declared as List or Collection
              // goes to the plain branch.
              if (type.equals("java.util.ArrayList")) {
                  
                  ArrayList l = (ArrayList)f[i].get(this);
                
                  Iterator  e = l.iterator();
                
                  while (e.hasNext()) {
                  
                    dump = dump + e.next().toString();
                  
                  }
                  
              }
              else {
                  
                  // A null value is written as the text "null", and values are not escaped.
                  dump = dump + f[i].get(this);
                  
              }
              
              dump = dump + "</" + name + ">";
              
          }
          catch (IllegalArgumentException iae) {
            
            logger.severe(iae.getMessage());
            logger.throwing(null, null, iae);
            
          }
          catch (IllegalAccessException iae) {
            
            logger.severe(iae.getMessage());
            logger.throwing(null, null, iae);
            
          }
          catch (NullPointerException npe) {
            
            logger.severe(npe.getMessage());
            logger.throwing(null, null, npe);
            
          }
          
        }
        
        dump = dump + "</"+getClass().getName()+">";        
        
        return(dump);
        
      }
      
}
