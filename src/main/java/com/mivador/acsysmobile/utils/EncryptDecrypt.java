package com.mivador.acsysmobile.utils;

import android.util.Base64;

import com.mivador.acsysmobile.AppSettings;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text cipher shared with the server: AES-128 (ECB, PKCS5 padding) of the UTF-8 text, written as URL-safe
 * Base64 without padding, so that the result goes into a URL as it is. Plain text while encryption is off.
 */
public class EncryptDecrypt {

    private static final byte[] KEY = "AcsysMobileText1".getBytes(Charset.forName("US-ASCII"));
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encryptText(String text) {
        if (text == null || !AppSettings.isEncrypted()) {
            return text;
        }
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(data, FLAGS);
        } catch (Exception e) {
            Logger.writeToSDFile("encryptText: " + e);
            return null;
        }
    }

    public static String decryptText(String text) {
        if (text == null || !AppSettings.isEncrypted()) {
            return text;
        }
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, FLAGS));
            return new String(data, Charset.forName("UTF-8"));
        } catch (Exception e) {
            Logger.writeToSDFile("decryptText: " + e);
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
