/*
 * Encrypts a string with an RSA public key and returns the result as Base64. loadPublicKey builds
 * an X.509 key spec from the class's key bytes. encrypt uses that key with PKCS#1 v1.5 padding.
 * Any failure is logged and reported as null instead of thrown.
 */
package mong.moptt.chat;

import android.util.Base64;

import app.ansi.AppLog;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public abstract class RsaCrypto {

    // X.509 (DER) encoded RSA public key
    private static final byte[] publicKeyBytes = new byte[]{};

    /**
     * Logs and returns null if the bytes are not a valid X.509 key spec or RSA is unavailable.
     */
    private static PublicKey loadPublicKey(String pubKeyDERBase64) {
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory kf = null;
        try {
            kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(publicKeySpec);
        } catch (InvalidKeySpecException e) {
            AppLog.error("KeyGenerator", e.getMessage(), e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            AppLog.error("KeyGenerator", e.getMessage(), e);
            return null;
        }
    }

    public static String encrypt(String plainText) {
        String pubKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOHOTJ/vIqetExxV9LPnyemMSzoXTwfyBkJZ9ZIybonlYefJRpv5YolEBbw/cBswjq8HR9CqnKowvJS7/id8wRsCAwEAAQ==";
        PublicKey publicKey = loadPublicKey(pubKey);
        // Callers must handle null: no key means no ciphertext.
        if (publicKey == null) return null;

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes() uses the platform default charset; input longer than the modulus length
            // minus 11 bytes makes doFinal throw, which yields null.
            byte[] cipherByteArray = plainText.getBytes();
            byte[] encryptedBytes = cipher.doFinal(cipherByteArray);
            // Base64.DEFAULT inserts line breaks, including a trailing newline.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            AppLog.error("KeyGenerator", e.getMessage(), e);
            return null;
        }
    }


}
