/*
 * Carries the code OpeHostActivity switches on: 1 login, 3 register, 4 network error.
 */
package cn.m4399.operate.controller;

import cn.m4399.common.navigation.SchemaCode;

public class Schema implements SchemaCode {
  private int type;

  public Schema(int type) {
    this.type = type;
  }

  @Override
  public final int getCode() {
    return type;
  }
}
