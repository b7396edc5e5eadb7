package com.mivador.acsysmobile.utils.bluetooth.encoder;

/**
 * Battery frames: STEP.ONE reader battery, STEP.TWO key battery (key-status reply).
 */
public class GetBatteryLevelCmd {
    public enum STEP { ONE, TWO }

    /** Payload (16 bytes) of the last key-status reply, for the confirm frame. */
    public static byte[] keyData;

    public static byte[] constructGetMoproBatteryCmd() {
        throw new UnsupportedOperationException();
    }

    public static byte[] constructGetKeyBatteryCmd() {
        throw new UnsupportedOperationException();
    }

    public static byte[] confirmReceiveKeyBatteryCmd() {
        throw new UnsupportedOperationException();
    }

    public static boolean dealWithGetBatteryLevelCmd(STEP step, byte[] reply) {
        throw new UnsupportedOperationException();
    }

    /** Key battery level in percent (0-100). */
    public static int getKeyBatteryLevel() {
        throw new UnsupportedOperationException();
    }
}
