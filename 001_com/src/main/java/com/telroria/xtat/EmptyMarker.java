package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Accepts a set of cursor values and ignores all of them.
 */
public final class EmptyMarker
{
  /**
   * Instantiates the object.
   */
  public EmptyMarker(final long count, final long cpuTime, final long elapsedTime,
		             final long diskReads, final long consistentGets, 
		             final BigInteger sqlText) 
  {
      // All arguments are discarded; the object carries no state.
      super();
  }
}
