/*
 * Gives the package a static logging entry point in which every overload ignores its arguments and
 * returns 0. Calls such as the one in AnsiStyle.clone, and those routed through VerboseLog,
 * therefore produce no output.
 */
package app.ansi;

public abstract class AppLog {

    public static int println(int priority, String tag, String msg) {
        return  0;
    }
     public static int info(String tag, String msg){return 0;}

    public static int warn(String tag, String msg) {
        return 0;
    }

    public static int debug(String tag, String msg) {
        return 0;
    }
    public static int verbose(String tag, String msg) {
        return 0;
    }
    public static int assertion(String tag, String msg) {
        return 0;
    }

    /**
     * Tag, message and throwable form, the one AnsiStyle.clone uses; the throwable is discarded
     * like every other argument.
     */
    public static int error(String s, String s1, Throwable e) {
        return 0;
    }

    public static int error(String tag, String msg) {
        return 0;
    }

    public static int error(String msg) {
        return 0;
    }

    public static int error(Throwable e) {
        return 0;
    }

    public static int error(Throwable e, String msg) {
        return 0;
    }

    public static int d(String tag, String msg) {
        return 0;
    }

    public static int d(Throwable e, String msg) {
        return 0;
    }

    public static int e(String msg) {
        return 0;
    }

    /**
     * The format string is never applied to args, so no formatting work is done and a bad pattern
     * raises nothing.
     */
    public static int log(String format, Object... args) {
        return 0;
    }

    public static int logException(Throwable e, String msg) {
        return 0;
    }

    public static int logWarning(Throwable e, String msg) {
        return 0;
    }

    public static int verbose(String msg) {
        return 0;
    }

    public static int info(String msg) {
        return 0;
    }

    public static int warn(String msg) {
        return 0;
    }

    public static int debug(String msg) {
        return 0;
    }

}
