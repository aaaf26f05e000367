/*
 * Renders a group of bind sets as one bind_batch XML element. Each set is numbered from 1 and
 * writes its own markup through BindSet.toXml.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Iterator;

public final class BindBatch {

  public ArrayList sets = new ArrayList();

  public BindBatch() {
  }

  public BindBatch(BindSet bindSet) {
    this.sets.add(bindSet);
  }

  public final String toXml(int nr) {
    StringBuffer b = new StringBuffer();

    // An empty batch yields an empty string rather than an empty element, so callers can append
    // the result unconditionally.
    if (this.sets.size() > 0) {
      b.append("\n<bind_batch nr='" + nr + "'>");
      Iterator i = this.sets.iterator();
      int nrBindSets = 1;
      while (i.hasNext()) {
        BindSet bindSet = (BindSet) i.next();
        b.append(bindSet.toXml(nrBindSets++));
      }
      b.append("\n</bind_batch>");
    }

    return b.toString();
  }
}
