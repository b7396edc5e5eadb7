package com.mivador.acsysmobile.utils;

import android.os.Environment;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Helpers of the electronic-key flow: system-info decryption, key-log file and upload.
 */
public class CommonUtils {

    /** Directory of keylog.xml, ending in a separator. */
    public static String getUserKeyLogPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MivadorLog" + File.separator;
    }

    /** Query-string part for a parameter name: "&name=". */
    public static String appendStrings(String name) {
        return "&" + name + "=";
    }

    /** The key system name as text ("" before the system info is loaded). */
    public static String getKeySysName(byte[] keySysName) {
        return keySysName == null ? "" : EncodingUtils.getAsciiString(keySysName);
    }

    /** Uploads getUserKeyLogPath() + fileName to url (POST, XML body) and returns the reply body. */
    public static String uploadDataToServer(String url, String fileName) {
        HttpURLConnection conn = null;
        try {
            File file = new File(getUserKeyLogPath() + fileName);
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int n = 0;
                while (n < data.length) {
                    n += in.read(data, n, data.length - n);
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(WebServiceUtils.TIME_OUT);
            conn.setReadTimeout(WebServiceUtils.TIME_OUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Logger.writeToSDFile("upload failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** rand1 sent to LoadSystemInfo. */
    public static int getRandom() {
        return new Random().nextInt(100000);
    }

    /** Elements are 0-255; plain[i] = enc[i] XOR ((rand1 + rand2 + i) & 0xFF). */
    public static byte[] decryptData(int rand1, int rand2, JSONArray data) {
        byte[] plain = new byte[data.length()];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (data.optInt(i) ^ ((rand1 + rand2 + i) & 0xFF));
        }
        return plain;
    }

    /** Server time "yyyy-MM-dd HH:mm:ss" as epoch ms for the key; 0 when it cannot be parsed. */
    public static long getSimpleDataParseString(String serverTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(serverTime).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
