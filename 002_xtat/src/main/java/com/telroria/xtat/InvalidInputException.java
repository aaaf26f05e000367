package com.telroria.xtat;

public final class InvalidInputException extends Exception {
  // does nothing but indicates an error in the input data
  @Override
  public final String toString() {
    // Always returns this fixed text, whatever the exception was thrown for.
    return "invalid input file - execution aborted";
  }
}
