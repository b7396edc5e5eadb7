package com.mivador.acsysmobile.utils.bluetooth.encoder;

/**
 * Access-log frames; pk0/pk1 are the little-endian request counter.
 */
public class GetAccessLogCmd {
    public enum STEP { ONE, TWO, RE_ONE }

    /** Payload (16 bytes) of the last log frame, for the confirm frame. */
    public static byte[] logData;

    public static byte[] constructGetAccessLogCmd(STEP step, byte pk0, byte pk1) {
        throw new UnsupportedOperationException();
    }

    public static byte[] confirmGetLogSuccessCmd() {
        throw new UnsupportedOperationException();
    }
}
