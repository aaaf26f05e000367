package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Iterator;

public final class Executions {

  /**
   * Read once at class load, so Config must be loaded before this class is first used, or config
   * stays null.
   */
  static Config config = Config.getLoaded();

  ArrayList batches = new ArrayList();
  long count = 0;

  public final void mergeFrom(Executions executions) {
    Iterator i = executions.batches.iterator();
    // The limit caps stored batches only, and count still takes in every merged execution.
    while (i.hasNext()) {
      // merge only up to limit - happens only if limit is set
      if (batches.size() < config.limit) {
        this.batches.add(i.next());
      } else {
        break;
      }
    }
    // always add the count
    this.count += executions.count;
  }

  public final String toXml() {
    StringBuffer b = new StringBuffer();

    Iterator i = this.batches.iterator();
    int nrBindBatches = 1;
    while (i.hasNext()) {
      BindBatch bindBatch = (BindBatch) i.next();
      b.append(bindBatch.toXml(nrBindBatches++));
    }

    return b.toString();
  }

}
