/*
 * Declares the app's custom permission name as a string constant.
 */
package com.talvolio;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.talvolio.permission.JPUSH_MESSAGE";
  }
}
