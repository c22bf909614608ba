/*
 * Checks a saved key against a ten-digit code derived from the device's ANDROID_ID. deviceIdCode
 * builds the code, isDeviceVerified pairs it with the saved key through validatePair, and the
 * other checks compare digit sums with values held in the app preferences. Each method catches
 * every exception and returns false, or null in the case of deviceIdCode.
 */
package mong.moptt;

import android.content.Context;
import android.provider.Settings;

import app.ansi.CommonUtils;

public abstract class SerialValidator {
    public static String deviceIdCode(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            StringBuilder prestr = new StringBuilder();
            // Appends each character's numeric code in decimal, so "a1" becomes "9749", then keeps
            // the last ten digits; a null ID throws and yields null.
            for (int i = 0; i < androidId.length(); i++) {
                prestr.append((int) (androidId.charAt(i)));
            }
            String prodStr = prestr.toString();
            if (prodStr.length() >= 10) return prodStr.substring(prodStr.length() - 10);
            return prodStr;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isDeviceVerified(Context context) {
        try {
            String deviceId = deviceIdCode(context);
            String pt = App.getInstance().getPreferences().getSavedKey();

            if (CommonUtils.isNullOrEmpty(deviceId) || CommonUtils.isNullOrEmpty(pt)) {
                return false;
            }

            return validatePair(deviceId, pt);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean validateOddChecksum(String str) {
        try {
            int sum = 0;
            // Adds character codes, not digit values, at indices 1, 3, 5, 7 and 9; for
            // "0123456789" that is 49+51+53+55+57 = 265, giving 5.
            for (int i = 1; i < 10; i += 2) {
                sum += str.charAt(i);
            }
            int result = sum % 10;
            return App.getInstance().getPreferences().getChecksumDigit() == result;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean validateEvenParity(String str) {
        try {
            int sum = 0;
            // Same kind of sum over indices 0, 2, 4, 6 and 8, reduced to one bit; a string shorter
            // than nine characters throws and gives false.
            for (int i = 0; i < 9; i += 2) {
                sum += str.charAt(i);
            }
            int result = sum % 2;
            return App.getInstance().getPreferences().getParityBit() == result;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean validateToken(String str, int seedDelta) {
        try {
            return validateEvenParity(str) && validateOddChecksum(str) && validateSeed(str, seedDelta);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean validatePair(String deviceIdCode, String pt) {
        try {
            // For code "1234567890": tail 890, head 123, middle 4567, edge 1290. The key's
            // characters 0,1,4,5,7 and 2,3,6,8,9 form two five-digit numbers, and the pair passes
            // when the first mod 4567 is 890 and the second mod 1290 is 123. Non-digits or a zero
            // divisor throw and give false.
            int tailDigits = Integer.parseInt(String.valueOf(deviceIdCode.charAt(7)) + deviceIdCode.charAt(8) + deviceIdCode.charAt(9));
            int headDigits = Integer.parseInt(String.valueOf(deviceIdCode.charAt(0)) + deviceIdCode.charAt(1) + deviceIdCode.charAt(2));
            int middleDigits = Integer.parseInt(String.valueOf(deviceIdCode.charAt(3)) + deviceIdCode.charAt(4) + deviceIdCode.charAt(5) + deviceIdCode.charAt(6));
            int edgeDigits = Integer.parseInt(String.valueOf(deviceIdCode.charAt(0)) + deviceIdCode.charAt(1) + deviceIdCode.charAt(8) + deviceIdCode.charAt(9));
            int serialFirst = Integer.parseInt(String.valueOf(pt.charAt(0)) + pt.charAt(1) + pt.charAt(4) + pt.charAt(5) + pt.charAt(7));
            int serialSecond = Integer.parseInt(String.valueOf(pt.charAt(2)) + pt.charAt(3) + pt.charAt(6) + pt.charAt(8) + pt.charAt(9));
            return serialFirst % middleDigits == tailDigits && serialSecond % edgeDigits == headDigits;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean validateSeed(String deviceIdCode, int seedDelta) {
        try {
            int sum = 0;
            // Sums all ten character codes; seedDelta must equal that sum mod 10 plus 2, so only 2
            // through 11 can ever pass.
            for (int i = 0; i < 10; i++) {
                sum += deviceIdCode.charAt(i);
            }
            int result = sum % 10;

            return (seedDelta == result + 2);
        } catch (Exception ignored) {
            return false;
        }
    }
}
