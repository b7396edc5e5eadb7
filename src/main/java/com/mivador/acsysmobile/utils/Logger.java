/*
 * Sends messages to logcat through thin wrappers that drop null input, and writes two append-only
 * text files, a general log and a communication log. Each file's name is fixed on its first write
 * and kept for the rest of the process, and each writer records the milliseconds since its own
 * previous write. The first write to either file creates the log folder under external storage.
 * getByteValue turns byte arrays into text for such messages.
 */
package com.mivador.acsysmobile.utils;

import android.os.Environment;
import android.util.Log;

import com.mivador.acsysmobile.AActivityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps logcat and appends to files in MivadorLog on external storage. Both file writers share the
 * static fields below.
 */
public class Logger {
    private static final String TAG = "Mivador";
    /**
     * -1 marks that no write has happened yet, so the first entry of each file shows an empty gap.
     */
    static long lastCommLog = -1;
    static long lastLog = -1;
    static long currLog = -1;
    static long currCommLog;
    static long currMillis;
    /**
     * Set once on first use and reused afterwards, so entries written after midnight still go to
     * the first day's file.
     */
    static String LOG_FILENAME = null;
    static String COMM_LOG_FILENAME = null;
    static File logFile = null;
    static File appDir = null;
    static File rootDir = null;
    static Calendar mCal = null;
    static Date mDate = null;
    static String mDateStr = null;
    static SimpleDateFormat dateFormat = null;
    static String commDiffStr = "";
    static String diffStr = "";
    static String mLogTime = null;

    public static void i(String message) {
        if (message != null) {
            Log.i(TAG, message);
        }
    }

    public static void d(String tag, String message) {
        if (tag != null && message != null) {
            Log.d(tag, message);
        }
    }


    public static void d(String message) {
        d(TAG, message);
    }

    public static void v(String tag, String message) {
        if (tag != null && message != null) {
            Log.v(tag, message);
        }
    }

    public static void v(String message) {
        v(TAG, message);
    }


    public static void log(String message) {
        if (message != null) {
            Log.d(TAG, message);
        }
    }

    public static void writeToSDFile(String msg) {
        Log.d(TAG, msg);

        if (rootDir == null) {
            rootDir = Environment.getExternalStorageDirectory();
        }

        if (appDir == null) {
            appDir = new File(rootDir.getAbsolutePath() + "/MivadorLog");
            appDir.mkdirs();
        }

        currLog = System.currentTimeMillis();

        if (lastLog != -1) {
            // Gap since the previous writeToSDFile call in milliseconds, cast to int; for example
            // writes at 1000 and 1250 ms give "250".
            diffStr = String.valueOf(((int) (currLog - lastLog)));
        }

        lastLog = currLog;

        mCal = Calendar.getInstance();
        mDate = mCal.getTime();
        dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd-HH:mm:ss");
        mDateStr = dateFormat.format(mDate);

        mLogTime = mDateStr;

        if (LOG_FILENAME == null) {

            mCal = Calendar.getInstance();
            mDate = mCal.getTime();
            dateFormat = new SimpleDateFormat(
                    "yyyyMMdd");

            mDateStr = dateFormat.format(mDate);

            // Named by day plus the app version with its dots removed, read from AActivityBase
            // when the first entry is written.
            LOG_FILENAME = mDateStr + "_"
                    + AActivityBase.currentAppVer.replace(".", "") + ".txt";
        }

        logFile = new File(appDir, LOG_FILENAME);
        try {

            // Each entry is the time and the gap in parentheses on one line, then the message on
            // its own line.
            String text = mLogTime + " ( " + diffStr + " ) " + "\n" + msg
                    + "\n";

            // true to set append to file flag; both are closed even when the append fails
            try (FileOutputStream stream = new FileOutputStream(logFile, true);
                 OutputStreamWriter out = new OutputStreamWriter(stream)) {
                out.append(text);
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d(TAG, e.toString());
        }

    }

    public static void writeComm(String msg) {
        Log.v("SD", msg);

        if (rootDir == null) {
            rootDir = Environment.getExternalStorageDirectory();
        }

        if (appDir == null) {
            appDir = new File(rootDir.getAbsolutePath() + "/MivadorLog");
            appDir.mkdirs();
        }

        currCommLog = System.currentTimeMillis();

        // The millisecond part is appended unpadded, so 7 ms past a second reads ":7", not ":007".
        currMillis = currCommLog % 1000;

        if (lastCommLog != -1) {
            commDiffStr = String.valueOf(((int) (currCommLog - lastCommLog)));
        }

        lastCommLog = currCommLog;

        mCal = Calendar.getInstance();
        mDate = mCal.getTime();
        dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd-HH:mm:ss");
        mDateStr = dateFormat.format(mDate);

        mLogTime = mDateStr + ":" + currMillis;

        if (COMM_LOG_FILENAME == null) {

            mCal = Calendar.getInstance();
            mDate = mCal.getTime();
            dateFormat = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");

            mDateStr = dateFormat.format(mDate);

            // Includes the time to the second of the first write, so a new process writes a
            // separate communication file.
            COMM_LOG_FILENAME = mDateStr + "_COM_BLE" + ".txt";
        }

        logFile = new File(appDir, COMM_LOG_FILENAME);
        try {

            // The gap sits in square brackets and is empty on the first write; each entry ends
            // with the marker <E> and CRLF.
            String t = mLogTime + "[" + commDiffStr.trim() + "]:" + msg + "<E>\r\n";
            try (FileOutputStream stream = new FileOutputStream(logFile, true);
                 OutputStreamWriter out = new OutputStreamWriter(stream)) {
                out.append(t);
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d(TAG, e.toString());
        }

    }


    public static String getByteValue(byte[] sourceByte) {
        String string = "";

        StringBuffer stringBuffer = new StringBuffer("");
        if (sourceByte != null) {
            for (int i = 0; i < sourceByte.length; i++) {

                // toHexString widens the byte to int with sign extension and does not pad: 10
                // gives "a" and -1 gives "ffffffff". Every value, the last included, is followed
                // by a comma; null or empty input gives an empty string.
                string = Integer.toHexString(sourceByte[i]) + ",";

                stringBuffer.append(string);

            }
        }
        return stringBuffer.toString();
    }
}
