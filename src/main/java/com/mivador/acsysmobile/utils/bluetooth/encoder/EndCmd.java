/*
 * Builds the key's end-of-session frame through UtilsHelper.buildKeyFrame, and checks a reply
 * against the code the caller passes.
 */
package com.mivador.acsysmobile.utils.bluetooth.encoder;

import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

/**
 * End-of-session frame (command 0xA9).
 */
public class EndCmd {
    static final int CMD = 0xA9;

    public static byte[] constructEndCmd() {
        return UtilsHelper.buildKeyFrame(CMD, 0, null);
    }

    public static boolean checkEndCmd(byte[] reply, byte code) {
        return UtilsHelper.isKeyReply(reply, code);
    }
}
