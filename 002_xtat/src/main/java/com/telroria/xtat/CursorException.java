/*
 * Checked exception type that adds no fields or behaviour to Exception.
 */
package com.telroria.xtat;

public final class CursorException extends Exception {

}
