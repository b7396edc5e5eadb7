/*
 * Keeps one process-wide instance holding the system and key passwords as the arrays it was given,
 * without copying. The getters return null until the matching setter runs.
 */
package com.mivador.acsysmobile.utils.bluetooth;

/**
 * Holds the per-session secrets of the electronic key (from LoadSystemInfo) for the encoders.
 */
public class MoproCmdManager {
    private static MoproCmdManager instance;
    private byte[] systemPassword;
    private byte[] keyPassword;

    /**
     * Lazy creation under the class lock makes concurrent first calls share one instance, but the
     * setters are not synchronized.
     */
    public static synchronized MoproCmdManager getInstance() {
        if (instance == null) {
            instance = new MoproCmdManager();
        }
        return instance;
    }

    public void setSystemPassword(byte[] systemPassword) {
        this.systemPassword = systemPassword;
    }

    public void setKeyPassword(byte[] keyPassword) {
        this.keyPassword = keyPassword;
    }

    public byte[] getSystemPassword() {
        return systemPassword;
    }

    public byte[] getKeyPassword() {
        return keyPassword;
    }
}
