/*
 * Builds one AES encrypting cipher and one decrypting cipher from the key in DmLoader.b in the
 * static initializer, then offers byte and Base64 string helpers on top of them. encryptB64
 * encrypts the string's bytes and Base64-encodes them without line breaks; decryptB64 reverses
 * both steps. The two core methods log or drop cipher errors and return their input bytes instead.
 */
package com.syvelin.user;

import android.util.Base64;

import com.meldevik.log.DmLog;
import com.dewmobile.sdk.jni.DmLoader;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DmSecureUtil {
    private static final String AES = "AES";
    private static final String TAG = DmSecureUtil.class.getName();
    /**
     * Shared by every caller for the life of the class; both stay null if the static block fails,
     * and doFinal then throws, which the generic catches below absorb.
     */
    private static Cipher enCipher;
    private static Cipher deCipher;

    static {
        SecretKeySpec keySpec;
        try {
            keySpec = new SecretKeySpec(DmLoader.b, AES);
            // Cipher.getInstance("AES") leaves the mode and padding to the provider's default, so
            // the encrypting and decrypting sides agree only because both are created the same
            // way.
            enCipher = Cipher.getInstance(AES);
            enCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            deCipher = Cipher.getInstance(AES);
            deCipher.init(Cipher.DECRYPT_MODE, keySpec);
        } catch (NoSuchAlgorithmException e) {
            DmLog.w(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            DmLog.w(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            DmLog.w(TAG, e.getMessage());
        }

    }

    // On failure the input is returned unchanged.
    public static byte[] encrypt(byte[] data) {
        try {
            data = enCipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            DmLog.w(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            DmLog.w(TAG, e.getMessage());
        } catch (Exception e) {

        }
        return data;
    }

    public static byte[] encrypt(String plaintext) {
        return encrypt(plaintext.getBytes());
    }

    public static String encryptB64(String plaintext) {
        return Base64.encodeToString(encrypt(plaintext.getBytes()), Base64.NO_WRAP);
    }

    /**
     * new String uses the default charset, which matches the getBytes call in encryptB64.
     */
    public static String decryptB64(String encrypted) {
        return new String(decrypt(Base64.decode(encrypted, Base64.NO_WRAP)));
    }

    // On failure the input is returned unchanged.
    public static byte[] decrypt(byte[] encrypted) {
        try {
            encrypted = deCipher.doFinal(encrypted);
        } catch (Exception e) {
            DmLog.w(TAG, "decrypt:" + e.getMessage());
        }
        return encrypted;

    }
}
