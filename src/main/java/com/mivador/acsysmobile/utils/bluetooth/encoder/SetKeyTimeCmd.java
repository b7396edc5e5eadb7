package com.mivador.acsysmobile.utils.bluetooth.encoder;

/**
 * Clock-setting frames; serverTime is the text of CommonUtils.getSimpleDataParseString.
 */
public class SetKeyTimeCmd {
    public enum STEP { ONE, TWO }

    public static byte[] constructSetKeyTimeCmd(STEP step, String serverTime) {
        throw new UnsupportedOperationException();
    }

    public static boolean dealwithSetTimeCmd(STEP step, byte[] reply) {
        throw new UnsupportedOperationException();
    }
}
