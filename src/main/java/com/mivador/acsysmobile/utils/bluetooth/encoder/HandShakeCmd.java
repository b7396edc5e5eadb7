package com.mivador.acsysmobile.utils.bluetooth.encoder;

import com.mivador.acsysmobile.utils.bluetooth.MoproCmdManager;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Handshake frames with the electronic key. kind: "L" confirmation, "R" clock sync, "O"/"C" codes.
 * ONE: [3] kind, [4..7] app nonce; the key answers [3..6] key nonce, [7..10] proof of the system
 * password over the app nonce. THREE: [3..6] proof of the key password over the key nonce; the key
 * answers "OK".
 */
public class HandShakeCmd {
    public enum STEP { ONE, THREE }

    static final int CMD = 0xA1;
    private static final byte[] appNonce = new byte[4];
    private static byte[] keyNonce = new byte[4];

    public static byte[] constructHandshakeCmd(STEP step, String kind) {
        MoproCmdManager manager = MoproCmdManager.getInstance();
        if (step == STEP.ONE) {
            new SecureRandom().nextBytes(appNonce);
            byte[] data = new byte[5];
            data[0] = (byte) (kind == null || kind.isEmpty() ? 0 : kind.charAt(0));
            System.arraycopy(appNonce, 0, data, 1, 4);
            return UtilsHelper.buildKeyFrame(CMD, 1, data);
        }
        return UtilsHelper.buildKeyFrame(CMD, 3, proof(manager.getKeyPassword(), keyNonce));
    }

    /** Must give the same result when called twice on the same reply. */
    public static boolean dealWithHandShakeCmd(STEP step, byte[] reply) {
        if (!UtilsHelper.isKeyReply(reply, CMD)) {
            return false;
        }
        if (step == STEP.ONE) {
            byte[] expected = proof(MoproCmdManager.getInstance().getSystemPassword(), appNonce);
            if (!Arrays.equals(expected, Arrays.copyOfRange(reply, 7, 11))) {
                return false;
            }
            keyNonce = Arrays.copyOfRange(reply, 3, 7);
            return true;
        }
        return reply[3] == 'O' && reply[4] == 'K';
    }

    /** First 4 bytes of SHA-256(secret, nonce). */
    static byte[] proof(byte[] secret, byte[] nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (secret != null) {
                digest.update(secret);
            }
            digest.update(nonce);
            return Arrays.copyOf(digest.digest(), 4);
        } catch (Exception e) {
            return new byte[4];
        }
    }
}
