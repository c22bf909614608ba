/*
 * Logs through AppLog only when test is true; otherwise it skips the call and returns 0.
 */
package app.ansi;

public abstract class VerboseLog {

  public static int verboseIf(boolean test, String id, String msg) {
    if (test)
      return AppLog.verbose(id, msg);
    return 0;
  }
  public static int infoIf(boolean test, String id, String msg) {
    if (test)
      return AppLog.info(id, msg);
    return 0;
  }

}
