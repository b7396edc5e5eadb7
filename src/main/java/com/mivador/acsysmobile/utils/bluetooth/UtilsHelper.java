package com.mivador.acsysmobile.utils.bluetooth;

import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.UserKeyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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

    /** Bytes 0..8999 of the key's log memory are records; bytes 9000..9007 are the sums of its eight 1125-byte packs. */
    public static byte[] verifyMultiplePackCheckSum(byte[] logArray) {
        verifyLogFlag = false;
        boolean good = true;
        for (int k = 0; k < 8; k++) {
            int sum = 0;
            for (int i = k * PACK_SIZE; i < (k + 1) * PACK_SIZE; i++) {
                sum += logArray[i] & 0xFF;
            }
            good &= (byte) sum == logArray[8 * PACK_SIZE + k];
        }
        verifyLogFlag = good;
        return Arrays.copyOf(logArray, 8 * PACK_SIZE);
    }

    /**
     * Record of 9 bytes: [0..3] seconds since 2000-01-01 (big-endian), [4..6] lock number,
     * [7] access result, [8] counter. Empty records (all 0x00 or all 0xFF) are dropped.
     */
    public static List<UserKeyLog> getValidUserKeyLogs(List<byte[]> packs) {
        List<UserKeyLog> logs = new ArrayList<UserKeyLog>();
        // the key's clock is wall time without a zone: count and format in UTC
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (byte[] pack : packs) {
            int ff = 0, zero = 0;
            for (byte b : pack) {
                ff += b == (byte) 0xFF ? 1 : 0;
                zero += b == 0 ? 1 : 0;
            }
            if (ff == pack.length || zero == pack.length) {
                continue;
            }
            long seconds = ((pack[0] & 0xFFL) << 24) | ((pack[1] & 0xFF) << 16) | ((pack[2] & 0xFF) << 8) | (pack[3] & 0xFF);
            UserKeyLog log = new UserKeyLog();
            log.setAccessDateTime(format.format(new Date((EPOCH_2000 + seconds) * 1000)));
            log.setLockSysName(String.valueOf(((pack[4] & 0xFF) << 16) | ((pack[5] & 0xFF) << 8) | (pack[6] & 0xFF)));
            log.setAccessRightResult(pack[7] & 0xFF);
            log.setCounter(pack[8] & 0xFF);
            logs.add(log);
        }
        return logs;
    }

    /** Writes CommonUtils.getUserKeyLogPath() + "keylog.xml"; a failed write reaches the caller as a bad log. */
    public static void createUserKeyLogFile(List<UserKeyLog> logs) throws IOException {
        File dir = new File(CommonUtils.getUserKeyLogPath());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "keylog.xml"))) {
            out.write(convertUserKeyLogsToXml(logs).getBytes("UTF-8"));
        }
    }

    public static String convertUserKeyLogsToXml(List<UserKeyLog> logs) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserKeyLogs>\n");
        for (UserKeyLog log : logs) {
            sb.append("<UserKeyLog AccessDateTime=\"").append(log.getAccessDateTime())
                    .append("\" LockSysName=\"").append(log.getLockSysName())
                    .append("\" AccessRightResult=\"").append(log.getAccessRightResult())
                    .append("\" Counter=\"").append(log.getCounter()).append("\"/>\n");
        }
        return sb.append("</UserKeyLogs>\n").toString();
    }

    /** Key frame of 20 bytes: [0] 0xAA, [1] command, [2] sub-step, [3..18] data, [19] XOR of [0..18]. */
    public static byte[] buildKeyFrame(int command, int subStep, byte[] data) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) command;
        frame[2] = (byte) subStep;
        if (data != null) {
            System.arraycopy(data, 0, frame, 3, Math.min(16, data.length));
        }
        frame[19] = xor(frame, 19);
        return frame;
    }

    /** A key reply to the command: 0x55, command, 'R' (done), 16 data bytes, XOR of [0..18]. */
    public static boolean isKeyReply(byte[] reply, int command) {
        return reply != null && reply.length >= 20 && reply[0] == 0x55 && reply[1] == (byte) command
                && reply[2] == 'R' && reply[19] == xor(reply, 19);
    }

    private static byte xor(byte[] data, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) {
            x ^= data[i];
        }
        return x;
    }

    private static final int PACK_SIZE = 1125;
    private static final long EPOCH_2000 = 946684800L;
}
