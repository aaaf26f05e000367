package com.telroria.xtat;

/**
 * The format of the trace file is not supported by tvdxtat.
 * 
 */
public final class FormatException extends Exception {

}
