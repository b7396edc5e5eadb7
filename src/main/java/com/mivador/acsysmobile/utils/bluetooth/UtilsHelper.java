package com.mivador.acsysmobile.utils.bluetooth;

import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.UserKeyLog;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * BLE helpers: hex logging, AES-128 frame crypto and the electronic key's access-log handling.
 */
public class UtilsHelper {

    public static boolean verifyLogFlag = false;

    public static void printHexString(String tag, String label, byte[] data) {
        Logger.d(tag, label + bytesToHexString(data));
    }

    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** AES-128/ECB/NoPadding; null when the input is null or not whole 16-byte blocks. */
    public static byte[] aesEncrypt(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.writeToSDFile("AES failed: " + e);
            return null;
        }
    }

    /** Checks the checksums of the access-log frames, sets verifyLogFlag, returns the records. */
    public static byte[] verifyMultiplePackCheckSum(byte[] logArray) {
        throw new UnsupportedOperationException();
    }

    public static List<UserKeyLog> GetValidUserKeyLogs(List<byte[]> packs) {
        throw new UnsupportedOperationException();
    }

    /** Writes CommonUtils.getUserKeyLogPath() + "keylog.xml". */
    public static void createUserKeyLogFile(List<UserKeyLog> logs) {
        throw new UnsupportedOperationException();
    }

    public static String ConvertUserKeyLogsToXml(List<UserKeyLog> logs) {
        throw new UnsupportedOperationException();
    }
}
