/*
 * Holds app-wide flags in static fields. Encryption and ticket check-in can be changed and start
 * as true; debug mode and the wrong-password limits are constants.
 */
package com.mivador.acsysmobile;

/**
 * Process-wide settings of the app.
 */
public class AppSettings {

    /**
     * These static values are shared across the whole process and reset to true when it restarts;
     * nothing here persists them.
     */
    private static boolean encrypted = true;
    private static boolean ticketCheckIn = true;
    private static final boolean DEBUG = false;
    private static final int WRONG_PASSWORD_REPEAT_COUNT = 5;
    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    private static final long WRONG_PASSWORD_TIMEOUT = 5 * 60 * 1000L;

    public static boolean isEncrypted() {
        return encrypted;
    }

    public static void setEncrypted(boolean encrypted) {
        AppSettings.encrypted = encrypted;
    }

    public static boolean hasTicketCheckIn() {
        return ticketCheckIn;
    }

    public static void setTicketCheckIn(boolean ticketCheckIn) {
        AppSettings.ticketCheckIn = ticketCheckIn;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static int getWrongPasswordRepeatCount() {
        return WRONG_PASSWORD_REPEAT_COUNT;
    }

    public static long getWrongPasswordTimeout() {
        return WRONG_PASSWORD_TIMEOUT;
    }
}
