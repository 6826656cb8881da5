/*
 * Declares a nested holder class with one fixed permission-name string constant.
 */
package com.cysavio.app;

public final class Manifest {
  public static final class permission {
    /**
     * permission for Getui SDK
     */
    public static final String integrate = "getui.permission.GetuiService.com.HBuilder.integrate";
  }
}
