package app.ansi;

/**
 * Every method ignores its arguments and returns 0, so log calls produce no output.
 */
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

    public static int error(String s, String s1, Throwable e) {
        return 0;
    }

}
