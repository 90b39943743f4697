/*
 * Holds the app's custom push-receive permission name as a string constant.
 */
package cc.privarel.travel;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE="cc.privarel.travel.permission.MIPUSH_RECEIVE";
  }
}
