package com.mivador.acsysmobile.utils.bluetooth.encoder;

/**
 * Frames that delete the key's codes and write access codes to it.
 */
public class SetAccessCodeToKeyCmd {
    /** Set by dealWithSetAccessCodeCmd: wrong-code count (3 = blocked) and "ACK" when accepted. */
    public static int errorTime;
    public static String result;
    /** Payload (16 bytes) of the last set-code reply, for the confirm frame. */
    public static byte[] codeData;

    public static boolean dealWithSetAccessCodeCmd(byte[] reply) {
        throw new UnsupportedOperationException();
    }

    public static boolean dealWithDeleteCodeCmd(byte[] reply) {
        throw new UnsupportedOperationException();
    }

    public static byte[] constructDeleteCodeFromKeyCmd() {
        throw new UnsupportedOperationException();
    }

    public static byte[] constructSetAccessCodeToKeyCmd(byte[] code) {
        throw new UnsupportedOperationException();
    }

    public static byte[] confirmSetCodeSuccessToKeyCmd() {
        throw new UnsupportedOperationException();
    }
}
