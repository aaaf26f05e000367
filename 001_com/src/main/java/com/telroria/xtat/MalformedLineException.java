/*
 * Checked exception with no members of its own, so only its type carries meaning.
 */
package com.telroria.xtat;

public final class MalformedLineException extends Exception 
{
}
