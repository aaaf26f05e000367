/*
 * Gives its record subclasses a toString that renders the concrete class's own fields by
 * reflection as nested XML-like tags. The class name is the outer tag and each field name an inner
 * one. Fields declared as ArrayList get their elements' toString output joined with no separator.
 * All other values go through string concatenation, so a null shows as "null".
 */
package com.telroria.xtat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

abstract public class DumpableRecord {

    private static Logger logger = Logger.getLogger(DumpableRecord.class.getName());

	@Override
	public String toString() {		
		return describeFields();
	}
		
     // Renders the declared fields of the concrete class as XML-like text.
     private String describeFields() {
    	 
         String xml = "<" + getClass().getName() + ">";
         // getDeclaredFields returns only the concrete class's fields, not inherited ones, and the
         // platform does not guarantee their order.
         Field[] fields = getClass().getDeclaredFields();
         
         for (int i = 0; i < fields.length; i++){
             try {
                 String fieldClassName = fields[i].getType().getName();
                 String fieldName = fields[i].getName();
                 xml += "<" + fieldName + ">"; 
                 if (fieldClassName.equals("java.util.ArrayList")){
                	 Iterator j = ((ArrayList)fields[i].get(this)).iterator();
                	 while (j.hasNext()){
                		 xml += j.next().toString();
                	 }
                 }
                 else {
                     xml += fields[i].get(this);                	 
                 }
                 xml += "</" + fieldName + ">"; 
             }
             catch (IllegalArgumentException e) {
 				logger.severe(e.getMessage());
				logger.throwing(null, null, e);
             }
             catch (IllegalAccessException e) {
 				logger.severe(e.getMessage());
				logger.throwing(null, null, e);
             }
             catch (NullPointerException e) {
 				logger.severe(e.getMessage());
				logger.throwing(null, null, e);
             }
         }
         xml += "</" + getClass().getName() + ">";
         return xml;
     }
}
