package com.mivador.acsysmobile.utils.bluetooth.encoder;

/**
 * End-of-session frame.
 */
public class EndCmd {

    public static byte[] constructEndCmd() {
        throw new UnsupportedOperationException();
    }

    public static boolean checkEndCmd(byte[] reply, byte code) {
        throw new UnsupportedOperationException();
    }
}
