/*
 * A checked exception with no members, so it can only be created without a message.
 */
package com.telroria.xtat;

public final class TraceException
    extends Exception {}
