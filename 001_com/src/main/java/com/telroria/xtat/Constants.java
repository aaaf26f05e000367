/*
 * Holds the platform file and line separators, read from system properties, and the relative path
 * of the properties file.
 */
package com.telroria.xtat;

public final class Constants {
	public static final String fileSeparator = System.getProperty ( "file.separator");
	public static final String lineSeparator = System.getProperty ( "line.separator");
	public static final String configPath = "config"+fileSeparator+"tvdxtat.properties";


	private Constants() {
	}
	
}
