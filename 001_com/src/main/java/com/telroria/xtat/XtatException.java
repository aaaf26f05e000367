/*
 * Checked exception type for this package, declaring no fields or constructors of its own.
 */
package com.telroria.xtat;

public final class XtatException extends Exception {
}
