/*
 * Provides static helpers that encrypt strings with RSA using PKCS#1 padding or with DES in CBC
 * mode, each returning Base64 text, or null when a step throws. scrambleAndEncrypt builds a
 * variant of a password with one random letter upper-cased and sends that variant, with the
 * letter's position, through the RSA path.
 */
package mong.moptt.service;

import android.util.Base64;

import app.ansi.AppLog;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class CryptoUtils {

    private static final byte[] EMPTY_KEY = new byte[]{};

    /**
     * Builds an X.509 RSA public key from the class's byte constant, logging and returning null if
     * the spec is rejected or RSA is unavailable.
     */
    private static PublicKey loadPublicKey(String stored) {
        byte[] decoded = EMPTY_KEY;
         // generate public key
        X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            AppLog.error("Crypto", e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            AppLog.error("Crypto", e.getMessage(), e);
        }

        return null;
    }

    public static String rsaEncrypt(String input) {
        PublicKey publicKey = loadPublicKey("");
        // Without a key the result is null, so callers must handle null.
        if (publicKey == null) return null;

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");// Transformation
                    //of the algorithm

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset, and NO_WRAP keeps the Base64 output on
            // one line.
            byte[] cipherText = cipher.doFinal(input.getBytes());
            return Base64.encodeToString(cipherText, Base64.NO_WRAP);
        } catch (Exception e) {
            AppLog.error("Crypto", e.getMessage(), e);
        }

        return null;
    }

    public static String desEncrypt(String input) {
        try {
            DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            String iv = "";
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF8"));

            byte[] plainText = input.getBytes("UTF8");

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            // The DEFAULT flag lets Base64 insert line breaks in long output, unlike the RSA path.
            return Base64.encodeToString(cipher.doFinal(plainText), Base64.DEFAULT);

        } catch (Exception e) {
            // Any failure, including key or IV setup, is swallowed without logging and returned as
            // null.
            return null;
        }
    }

    public static String getApiKey() {
        return "";
    }

    public static String scrambleAndEncrypt(String password) {

        // An empty password throws, because nextInt rejects a zero bound. Example: "Abc" lowers to
        // "abc"; with i = 1 it becomes "aBc", and the result is "Abc " followed by the RSA text of
        // "aBc 1".
        char[] scrambled = password.toLowerCase().toCharArray();
        int i = new Random().nextInt(scrambled.length);
        scrambled[i] = ("" + scrambled[i]).toUpperCase().charAt(0);

        return password + " " + rsaEncrypt(new String(scrambled) + " " + i);
    }

}
