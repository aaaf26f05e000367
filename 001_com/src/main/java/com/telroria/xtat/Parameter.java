package com.telroria.xtat;

import java.math.BigInteger;

public final class Parameter  extends ReflectiveRecord {

	public boolean enabled;

	public BigInteger number;

	// the second argument is ignored
	public Parameter (boolean enabled, boolean dontCare, BigInteger number) {
		this.enabled = enabled;
		this.number = number;
	}

} // end of Parameter
