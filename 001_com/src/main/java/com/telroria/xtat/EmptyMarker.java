package com.telroria.xtat;

import java.math.BigInteger;

/**
 * Accepts the values of a CLOSE line and ignores all of them.
 */
public final class EmptyMarker
{
  /**
   * Instantiates the object.
   */
  public EmptyMarker(final long cursor, final long cpuTime, final long elapsedTime,
		             final long depth, final long type, 
		             final BigInteger timestamp) 
  {
      // All arguments are discarded; the object carries no state.
      super();
  }
}
