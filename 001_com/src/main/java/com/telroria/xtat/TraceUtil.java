package com.telroria.xtat;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds static helpers only.
 */
public abstract class TraceUtil {
    
    /**
     * Return an <code>ArrayList</code> containing the values associated
     * with each hashtable element.
     * 
     * @param h  the hashtable to be processed 
     * 
     * @return the values in the hashtable 
     */
    public static ArrayList hashtableValues (Hashtable h) {
        
      // Values follow the Hashtable's enumeration order, not insertion order. None is null,
      // because Hashtable rejects null values.
      ArrayList   values   = new ArrayList();
        
      // collect values in an ArrayList
        
      Enumeration keys     = h.keys();
      
      while (keys.hasMoreElements()) {
        
          values.add(h.get(keys.nextElement()));
          
      }
      
      return(values);
      
    }
    
    /**
     * Sort the values contained in the <code>ArrayList</code>. Sorting is
     * performed using quicksort.
     * 
     * @param data  the arraylist to be sorted 
     * 
     */
    @SuppressWarnings("unchecked")
    public static void sort (ArrayList data) {
    
      // Sorts in place in descending order, so [3, 1, 2] becomes [3, 2, 1]. Elements must be
      // mutually Comparable. An empty or one-element list is left as is.
      quickSort(data, null, 0, data.size() - 1);
        
    }
    
    /**
     * Sort the values contained in two arraylists.
     * 
     * The first arraylist is sorted using quicksort and the second arraylist
     * is sorted in exactly the same way as the first one. Elements of the
     * second arraylist are used to order equal elements of the first one.
     * If the arraylists differ in size, an exception is thrown.
     */
    @SuppressWarnings("unchecked")
    public static void sortPaired (ArrayList data1, ArrayList data2) {
      
      // A size mismatch leaves both lists untouched. It surfaces as an undeclared
      // java.lang.Exception through rethrow.
      try {
        
        if (data1.size() != data2.size()) {
          
          throw new Exception("cannot sort data");
          
        }
        else {
          
          quickSort(data1, data2, 0, data1.size() - 1);
          
        }
        
      }
      catch (Exception e) { throw TraceUtil.<RuntimeException>rethrow(e); }
      
    }
         
    /**
     * Private method used to sort the data.
     */    
    @SuppressWarnings("unchecked")
    private static void quickSort (ArrayList data1, ArrayList data2, int begin, int end) {
      
      if (end > begin) {

        // The last element is the pivot. Ties in data1 are broken by data2, also in descending
        // order.
        Comparable pivotData1 = (Comparable)data1.get(end);
        Comparable pivotData2 = null;
        
        if (data2 != null) {
          
          pivotData2 = (Comparable)data2.get(end);
          
        }
        
        int i=begin-1;
        // j starts at the pivot index and is pre-decremented in the right scan. That scan is
        // bounded by j > 0, since nothing else stops it at the left end.
        int j=end;
          
        while(true) {
          
          // The left scan needs no bound check, because it stops at the pivot at the latest, which
          // compares equal to itself.
          i++;
        
          // find an element not greater than the pivot
          while ( pivotData1.compareTo(data1.get(i)) < 0 || 
                  ( (pivotData2 != null) && 
                    (pivotData1.compareTo(data1.get(i)) == 0) &&
                    (pivotData2.compareTo(data2.get(i)) < 0) )
                ) { i++; }


          // find an element greater than the pivot (the index is decremented in the condition)
          while ( j > 0 && 
                  ( pivotData1.compareTo(data1.get(--j)) > 0 || 
                    ( (pivotData2 != null) && 
                      (pivotData1.compareTo(data1.get(j)) == 0) &&
                      (pivotData2.compareTo(data2.get(j)) > 0) ) 
                  ) 
                ) { }
                
          // two elements have been found, swap them
          if(i < j) {

            swap(data1, i, j); 
              
            if (data2 != null) {

              swap(data2, i, j);
                
            }
              
          }
 
          // no more elements to interchange, partition the array
          else { break; }
          
        }
        
        // This moves the pivot to its final slot i. Everything left of i is not smaller than it,
        // and everything right of i is not larger.
        swap(data1, i, end);
        
        if (data2 != null) {
          
          swap(data2, i, end);
          
        }
        
        quickSort(data1, data2, begin, i-1); 
        quickSort(data1, data2, i+1, end);
        
      }
      
    }
        
    /**
     * Private method that performs the swapping.
     */    
    @SuppressWarnings("unchecked")
    private static void swap (ArrayList data, int h, int k) {
      
      Object temp = data.get(h);
      
      data.set(h, data.get(k));
    
      data.set(k, temp);
      
    }
    
    /**
     * Converts a <code>boolean</code> value of an XTAT property to
     * 'yes' or 'no'.
     * 
     * @param b  the value of the <code>boolean</code> variable to be converted
     * 
     * @return  a <code>String</code> that corresponds to 'yes' or 'no' 
     */
    public static String yesNo (boolean b) {
    
        String yesOrNo;
        
        if (b) { yesOrNo = "yes"; } else { yesOrNo = "no"; }
        
        return(yesOrNo);
        
    }
    
    /**
     * Converts a property string ('yes' or 'no') to the corresponding 
     * <code>boolean</code>.
     * 
     * @param s  the value of the <code>String</code> variable to be converted
     * 
     * @return  a <code>boolean</code> that corresponds to 'yes' or 'no' 
     */
    public static boolean parseYesNo (String s) {
      
      boolean yes;
      
      // Only the exact lowercase "yes" gives true; "YES", "y" and anything else give false. A null
      // argument throws.
      if (s.equals("yes")) { yes=true; } else { yes=false; }
      
      return(yes);
      
    }
    
    /**
     * Strip invalid characters and return a new <code>String</code> that
     * is suitable for XML parsing.
     * 
     * @param s  the <code>String</code> to be stripped
     * 
     * @return   a <code>String</code> suitable for XML parsing
     */    
    public static StringBuffer stripInvalidChars (String s) {
      
      StringBuffer               t  = new StringBuffer();
      StringCharacterIterator   sa  = new StringCharacterIterator(s);
      
      char c = sa.current();
      
      while (c != CharacterIterator.DONE) {

        // Control characters below 32 other than tab, line feed and carriage return are not
        // allowed in XML 1.0, so they are replaced by U+FFFD. An empty string gives an empty
        // buffer.
        if ((c < 32) && (c != '\t') && (c != '\n') && (c != '\r')) {
          
          t.append("\uFFFD"); 
        
        }
        else {
        
          t.append(c);
        
        }
        
        c = sa.next();
        
      }
      
      return(t);
      
    }

    /**
     * Prepare a <code>String</code> to be placed inside a CDATA section.
     * 
     * @param s  the <code>String</code> to be escaped
     * 
     * @return   the stripped <code>String</code>, each "]]&gt;" split over two
     *           CDATA sections so that it cannot end the section
     */    
    public static String escapeCdata (String s) {
      
      return(stripInvalidChars(s).toString().replace("]]>", "]]]]><![CDATA[>"));
      
    }

    /**
     * Rethrows the given exception without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
      
      // The unchecked cast lets a checked exception leave without a throws clause. The method
      // never returns; its return type only lets callers write throw before the call.
      throw (T) thrown;
      
    }
      
}
