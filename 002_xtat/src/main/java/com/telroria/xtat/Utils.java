/*
 * Static helpers for the package. They include an in-place quicksort over ArrayLists of Comparable
 * items, which can move a second parallel list in lockstep and use it to break ties. There are
 * also yes/no string conversions and a CDATA wrapper that lets arbitrary text be embedded as XML
 * character data.
 */
package com.telroria.xtat;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

abstract public class Utils {

  public static void sort(ArrayList aList) {
    // An empty list gives up = -1, so the loop in quickSort never runs.
    quickSort(aList, null, 0, aList.size()-1);
  }

  public static void sortWithKeys(ArrayList aList,
                                  ArrayList bList) throws Exception {
    // Every swap is applied to both lists, so bList's items stay paired with aList's; a size
    // mismatch is rejected before any item moves.
    if (aList.size() == bList.size()) {
      quickSort(aList, bList, 0, aList.size()-1);
    } else {
      throw new Exception("cannot sort data");
    }
  }

  /**
   * Sorts in descending order between low and up inclusive, using the item at up as the pivot;
   * with bList, equal a-items are ordered by their b-items, also descending. It recurses on the
   * left part and loops on the right, e.g. [1, 2] becomes [2, 1].
   */
  private static void quickSort(ArrayList aList, ArrayList bList, int low, int up) {
    Comparable aPivotItem;
    Comparable bPivotItem;
    int down;
    int top;

    while (up > low) {
      aPivotItem = (Comparable) aList.get(up);
      if (bList != null) {
        bPivotItem = (Comparable) bList.get(up);
      } else {
        bPivotItem = null;
      }
      down = low-1;
      top = up;
      while (true) {
        down++;
        // down skips items greater than the pivot, so it stops at the first item that is less than
        // or equal to it.
        if (aPivotItem.compareTo(aList.get(down)) < 0) {
          continue;
        }
        if (bPivotItem != null &&
            aPivotItem.compareTo(aList.get(down)) == 0 &&
            bPivotItem.compareTo(bList.get(down)) < 0) {
          continue;
        }
        while (top > 0) {
          top--;
          // top stops at an item greater than the pivot, which belongs on the left.
          if (aPivotItem.compareTo(aList.get(top)) < 0) {
            break;
          }
          if (bPivotItem == null &&
              aPivotItem.compareTo(aList.get(top)) == 0) {
            break;
          }
          if (bPivotItem != null &&
              aPivotItem.compareTo(aList.get(top)) == 0 &&
              bPivotItem.compareTo(bList.get(top)) <= 0) {
            break;
          }
        }
        // Once the scans meet or cross, down is the pivot's final slot, with larger items to its
        // left.
        if (down >= top) {
          // move pivot into place, sort the left part and continue with the right part
          swap(aList, down, up);
          if (bList != null) {
            swap(bList, down, up);
          }
          quickSort(aList, bList, low, down-1);
          low = down+1;
          break;
        }
        // Moves the larger item found by top left and the smaller one found by down right.
        swap(aList, down, top);
        if (bList != null) {
          swap(bList, down, top);
        }
      }
    }
  }

  private static void swap(ArrayList aList, int left, int right) {
    Object tmp = aList.get(left);
    aList.set(left, aList.get(right));
    aList.set(right, tmp);
  }

  public static String booleanToYesNo(boolean b) {
    return (b?"yes":"no");
  }

  public static boolean yesNoToBoolean(String s) {
    // Exact, case-sensitive match; a null argument throws NullPointerException.
    return (s.equals("yes")?true:false);
  }

  public static StringBuffer toCdata(String data) {
    StringCharacterIterator iterator = new StringCharacterIterator(data);
    StringBuffer aBuffer = new StringBuffer();
    char character =  iterator.current();

    while (character != CharacterIterator.DONE){
      // Control characters below 0x20 other than tab, newline and carriage return become U+FFFD,
      // since XML 1.0 forbids them even inside CDATA.
      if (character < 0x20 && character != '\t' && character != '\n' && character != '\r') {
        aBuffer.append('\uFFFD');
      } else {
        aBuffer.append(character);
      }
      character = iterator.next();
    }

    data = aBuffer.toString();
    aBuffer = new StringBuffer();

    aBuffer.append("<![CDATA["); 
    // Each ]]> is split across two CDATA sections, with ]] ending the first and > starting the
    // next, e.g. a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
    if (data.indexOf("]]>") == -1) {
      aBuffer.append(data);
    } else {
      int start = 0;
      int end = 0;
      end = data.indexOf("]]>");
      do {
        aBuffer.append(data.substring(start, end));
        aBuffer.append("]]]]>");
        aBuffer.append("<![CDATA[");
        aBuffer.append(">");
        start = end + 3;
      } while ((end = data.indexOf("]]>", start)) != -1);
      // Skipped when the text ends with ]]>, because nothing follows the last split.
      if (start < data.length()) {
        aBuffer.append(data.substring(start));
      }
    }
    aBuffer.append("]]>");

    return aBuffer;
  }
}
