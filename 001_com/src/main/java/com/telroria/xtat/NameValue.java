/*
 * Pairs a name with a string value in public, mutable fields.
 */
package com.telroria.xtat;

public final class NameValue {
	public String name;

	public String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
