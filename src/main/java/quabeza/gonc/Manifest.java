/*
 * Holds permission name strings: the app's own C2D_MESSAGE permission and the platform FLASHLIGHT
 * permission.
 */
package quabeza.gonc;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="quabeza.gonc.permission.C2D_MESSAGE";
    public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
  }
}
