package com.telroria.xtat;

/**
 * Carries no message or cause, so only its type signals the failure.
 */
public final class ProcessingException extends Exception {
  // does nothing but indicates a problem during processing
}
