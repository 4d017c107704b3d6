/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.melvoto.android.mousehunt;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.melvoto.android.mousehunt.permission.C2D_MESSAGE";
  }
}
