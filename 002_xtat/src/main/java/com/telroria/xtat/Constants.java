/*
 * Holds the platform file and line separators, read from system properties, and the config file
 * path relative to the home directory.
 */
package com.telroria.xtat;

public final class Constants {
  public final static String FILE_SEPARATOR = System.getProperty("file.separator");
  /**
   * Built from FILE_SEPARATOR, which is declared above it, so that field is already set when this
   * one is initialised.
   */
  public final static String CONFIG_FILE = "config" +FILE_SEPARATOR+ "tvdxtat.properties";
  public final static String LINE_SEPARATOR = System.getProperty("line.separator");
}
