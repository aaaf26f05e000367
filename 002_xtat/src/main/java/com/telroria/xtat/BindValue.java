/*
 * Holds one bind's datatype label and value text, as BindSet reads them.
 */
package com.telroria.xtat;

public final class BindValue {

  String datatype;
  String value;

  public BindValue(String datatype, String value) {
    this.datatype = datatype;
    this.value = value;
  }

}
