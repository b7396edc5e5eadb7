package com.mivador.acsysmobile.utils;

import android.os.Environment;

import org.json.JSONArray;

import java.io.File;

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

    public static String getKeySysName(byte[] keySysName) {
        throw new UnsupportedOperationException();
    }

    /** Uploads getUserKeyLogPath() + fileName to url and returns the reply body. */
    public static String uploadDataToServer(String url, String fileName) {
        throw new UnsupportedOperationException();
    }

    /** rand1 sent to LoadSystemInfo. */
    public static int getRandom() {
        throw new UnsupportedOperationException();
    }

    public static byte[] decryptData(int rand1, int rand2, JSONArray data) {
        throw new UnsupportedOperationException();
    }

    /** Server time for the key; 0 when it cannot be parsed. */
    public static long getSimpleDataParseString(String serverTime) {
        throw new UnsupportedOperationException();
    }
}
