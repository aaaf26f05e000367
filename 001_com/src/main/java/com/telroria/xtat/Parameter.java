package com.telroria.xtat;

import java.math.BigInteger;

public final class Parameter  extends ReflectiveRecord {

	public boolean rollback;

	public BigInteger timestamp;

	// the second argument is ignored
	public Parameter (boolean rollback, boolean readOnly, BigInteger timestamp) {
		this.rollback = rollback;
		this.timestamp = timestamp;
	}

} // end of Parameter
