/*
 * Plain holder for the key's system data loaded from the server. It has setters for all seven
 * fields and getters only for the system name, server time, system password and system code.
 */
package com.mivador.acsysmobile.data;

/**
 * System information of the electronic key, as loaded from the server (LoadSystemInfo).
 */
public class SystemInfo {
    private String description;
    /**
     * Byte arrays are stored by reference, so changing the passed array later also changes what
     * the getter returns.
     */
    private byte[] keySysName;
    private int rand2;
    private byte[] systemPassword;
    private boolean isSuccessful;
    private String serverTime;
    private byte[] keySysCode;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKeySysName(byte[] keySysName) {
        this.keySysName = keySysName;
    }

    public void setRand2(int rand2) {
        this.rand2 = rand2;
    }

    public void setSystemPassword(byte[] systemPassword) {
        this.systemPassword = systemPassword;
    }

    public void setIsSuccessful(boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public void setKeySysCode(byte[] keySysCode) {
        this.keySysCode = keySysCode;
    }

    public byte[] getKeySysName() {
        return keySysName;
    }

    public String getServerTime() {
        return serverTime;
    }

    public byte[] getSystemPassword() {
        return systemPassword;
    }

    public byte[] getKeySysCode() {
        return keySysCode;
    }
}
