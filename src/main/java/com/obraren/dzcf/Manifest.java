/*
 * Custom permission name strings under the app's package, grouped in a nested permission class so
 * code can refer to them as constants.
 */
package com.obraren.dzcf;

public final class Manifest {
  public final static class permission {
    public static final String MIPUSH_RECEIVE = "com.obraren.dzcf.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG = "com.obraren.dzcf.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER = "com.obraren.dzcf.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER = "com.obraren.dzcf.permission.PUSH_WRITE_PROVIDER";
  }
}
