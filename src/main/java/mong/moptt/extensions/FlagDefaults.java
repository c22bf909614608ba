/*
 * Static flag check whose result is false for any argument.
 */
package mong.moptt.extensions;

public abstract class FlagDefaults {
    public static boolean isDisabled(boolean enabled) {
        return false;
    }
}
