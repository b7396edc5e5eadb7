package com.mivador.acsysmobile.utils.bluetooth.encoder;

/**
 * Handshake frames with the electronic key. kind: "L" confirmation, "R" clock sync, "O"/"C" codes.
 */
public class HandShakeCmd {
    public enum STEP { ONE, THREE }

    public static byte[] constructHandshakeCmd(STEP step, String kind) {
        throw new UnsupportedOperationException();
    }

    /** Must give the same result when called twice on the same reply. */
    public static boolean dealWithHandShakeCmd(STEP step, byte[] reply) {
        throw new UnsupportedOperationException();
    }
}
