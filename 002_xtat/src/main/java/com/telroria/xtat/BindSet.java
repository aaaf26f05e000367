/*
 * Renders a list of BindValue entries as one bind_set XML element, with one bind element per value
 * numbered from 1 and each value wrapped as CDATA by Utils.toCdata.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Iterator;

public final class BindSet {

  public ArrayList bindings = new ArrayList();

  public final String toXml(int nr) {
    StringBuffer b = new StringBuffer();

    // No bindings gives an empty string, not an empty bind_set element.
    if (this.bindings.size() > 0) {
      b.append("\n<bind_set nr='" + nr + "'>");
      Iterator i = this.bindings.iterator();
      int nrBindVars = 1;
      while (i.hasNext()) {
        BindValue bindVar = (BindValue) i.next();
        StringBuffer bind = new StringBuffer();
        bind.append("\n<bind ");
        // The counter is read and then incremented, so the first bind gets nr='1'.
        bind.append(" nr='" + nrBindVars+++"'");
        bind.append(" datatype='" + bindVar.datatype + "'>");
        bind.append(Utils.toCdata(bindVar.value));
        bind.append("</bind>");
        b.append(bind.toString());
      }
      b.append("\n</bind_set>");
    }

    return b.toString();
  }
}
