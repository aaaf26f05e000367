/*
 * Declares static fields for an atomic counter and an IdCounter instance, plus a package-private
 * constructor.
 */
package com.telroria.xtat;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdCounter {
  
  static AtomicInteger counter;
  static IdCounter instance;

  IdCounter() {
  }

}
