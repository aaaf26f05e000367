/*
 * Holds one bind value together with its data type name, both kept as strings.
 */
package com.telroria.xtat;

public final class Bind {
	String dataType;

	String value;

	public Bind(String dataType, String value) {
		this.dataType = dataType;
		this.value = value;
	}
}
