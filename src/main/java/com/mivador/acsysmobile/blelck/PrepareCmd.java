package com.mivador.acsysmobile.blelck;

import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

/**
 * Purpose of this class is to prepare data to send to ble device.
 */
public class PrepareCmd {

    public static final byte NEW_PASS    = (byte)0x04;
    public static final byte OLD_PASS    = (byte)0x03;

    /**
     * Frame is 20 bytes: name in bytes 0-8 with its length in byte 9, password in bytes 10-18 with
     * its length in byte 19. For example, "abc"/"1234" puts 3 in byte 9 and 4 in byte 19, and
     * every other byte stays zero.
     */
    public static byte[] getDefaultLoginData( String username, String pwd ) {

        // getBytes uses the platform default charset, so the lengths written below are byte
        // counts, not character counts.
        byte[] nameBytes = username.getBytes();
        byte[] pwdBytes = pwd.getBytes();

        byte[] sending_data = new byte[20];

        /* copy user name */
        for (int i = 0; i < nameBytes.length; i++) {
            sending_data[i]=nameBytes[i];
        }
        /* copy size user name */
        sending_data[9] = (byte)nameBytes.length;

        /* copy pwd */
        int ic = 10;
        // Password bytes start at offset 10 whatever the name length, so each field keeps a fixed
        // slot.
        for (int i = 0; i < pwdBytes.length; i++) {
            sending_data[ic]=pwdBytes[i];
            ic++;
        }

        /* copy size password */
        sending_data[19] = (byte)pwdBytes.length;

        return sending_data;
    }
    public static byte[] getBatteryData() {
        byte[] sending_data = new byte[1];
        sending_data[0] = 0x01;
        return sending_data;
    }

    public static byte[] getResetData() {

        // Always 9 bytes, each set to 0x88.
        byte[] sending_data = new byte[9];
        for ( int i=0; i<9; i++)
        {
            sending_data[i]=(byte)0x88;
        }

        return sending_data;
    }

    public static byte[] getRawData(String pwd) {
        // A null pwd yields the single byte 0x01 instead of the encoded password.
        byte[] pwdBytes = new byte[]{0x01};
        if (pwd != null){
            pwdBytes = pwd.getBytes();
        }

        return pwdBytes;
    }

    /**
     * get AES key used for encryption
     */
    public static byte[] getAESKeyCmd(){
        return new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00,(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00};
    }

    /**
     * get input token for command of required Auth
     */
    public static byte[] getTokenCmd(){
        // Bytes 0-3 and 4-7 hold the same four values. Bytes 8-15 stay zero.
        byte[] param2 = {0x06,0x01, 0x01, 0x01};
        byte[] param1 = {0x06,0x01, 0x01, 0x01};
        byte[] cmdret = new byte[16];
        System.arraycopy(param1, 0, cmdret, 0, param1.length);
        System.arraycopy(param2, 0, cmdret, 4, param2.length);
        UtilsHelper.bytesToHexString(cmdret);
        return cmdret;
    }

    /**
     * get battery command
     * @param encdata
     * @return command, or null when encdata is empty
     */
    public static byte[] getBatteryCommand(byte[] encdata){
        // Bytes 0-3 are the fixed header, and encdata follows from byte 4. At most 12 bytes fit in
        // the 16-byte frame; more throws ArrayIndexOutOfBoundsException.
        byte[] param2 = new byte[]{0x02,0x01, 0x01, 0x01};
        byte[] cmdret = new byte[16];
        cmdret[0] = param2[0];
        cmdret[1] = param2[1];
        cmdret[2] = param2[2];
        cmdret[3] = param2[3];
        // An empty encdata returns null, so callers must check before sending.
        if (encdata.length > 0){
            for(int i=0; i< encdata.length; i++){
                cmdret[4+i] = encdata[i];
            }
        }
        else{
            cmdret = null;
        }
        return cmdret;
    }

    /**
     * get cmd Set Password step
     * @param option
     * @param pwd
     * @return
     */
    public static byte[] setPasswordCommand(byte option, String pwd, byte[] encdata){
        byte param3 = 0x06;
        byte[] param2 = new byte[]{0x05,option, param3};
        byte[] cmdret = new byte[16];
        cmdret[0] = param2[0];
        cmdret[1] = param2[1];
        cmdret[2] = param2[2];
        // The trimmed password is copied into bytes 3-8 only when its length is exactly 6.
        // Otherwise those bytes stay zero and the frame is still returned.
        if (pwd != null && pwd.trim().length() == 6){
            byte[] pwdencoded = pwd.trim().getBytes();
            for (int i =0; i < pwdencoded.length; i++){
                cmdret[i+3] = pwdencoded[i];
            }
        }
        // encdata starts at byte 9, so at most 7 bytes fit. Empty encdata leaves the tail zero
        // rather than returning null.
        if (encdata.length > 0){
            for(int i=0; i< encdata.length; i++){
                cmdret[9+i] = encdata[i];
            }
        }
        return cmdret;
    }

    /**
     * set lock name command, name up to 8 characters
     * @param name
     * @param encdata
     * @return command, or null when the name is too long
     */
    public static byte[] getSetNameCommand(String name, byte[] encdata){
        // Byte 2 holds the encoded byte count and is written before the length check.
        byte[] param2 = new byte[]{0x04, 0x01, (byte)name.getBytes().length};
        byte[] cmdret = new byte[16];
        cmdret[0] = param2[0];
        cmdret[1] = param2[1];
        cmdret[2] = param2[2];
        if (name.getBytes().length > 8){
            cmdret = null;
        }
        else{
            // Name occupies bytes 3-10 and encdata starts at byte 11, leaving room for at most 5
            // bytes.
            byte[] pwdencoded = name.getBytes();
            for (int i =0; i < pwdencoded.length; i++){
                cmdret[i+3] = pwdencoded[i];
            }
            for(int i=0; i< encdata.length; i++){
                cmdret[11+i] = encdata[i];
            }
        }
        return cmdret;
    }

    /**
     * do unlock with params
     * @param pwd
     * @param encdata
     * @return command, or null when pwd is too long
     */
    public static byte[] getSetUnlockCommand(String pwd, byte[] encdata){
        byte[] param2 = new byte[]{5, 0x01, (byte)pwd.length()};
        byte[] cmdret = new byte[16];
        cmdret[0] = param2[0];
        cmdret[1] = param2[1];
        cmdret[2] = param2[2];
        if (pwd.length() > 8){
            cmdret = null;
        }
        else{
            // Password starts at byte 3 and encdata at byte 9, which leaves 7 bytes for encdata.
            byte[] pwdencoded = pwd.getBytes();
            for (int i =0; i < pwdencoded.length; i++){
                cmdret[i+3] = pwdencoded[i];
            }
            for(int i=0; i< encdata.length; i++){
                cmdret[9+i] = encdata[i];
            }
        }
        return cmdret;
    }

    /**
     * do lock command
     * @param encdata
     * @return command, or null when encdata is shorter than 4 bytes
     */
    public static byte[] getSetLockCommand(byte[] encdata){
        byte param2 = 0x0c;
        byte param3 = 0x01;
        byte param4 = 0x01;
        byte param1 = 5;
        byte[] cmdret = new byte[16];
        cmdret[0] = param1;
        cmdret[1] = param2;
        cmdret[2] = param3;
        cmdret[3] = param4;
        // Bytes 4-8 stay zero. encdata is copied from byte 9, so only 4 to 7 bytes fit.
        if (encdata.length < 4){
            cmdret = null;
        }
        else{
            for (int i =0; i < encdata.length; i++){
                cmdret[i+9] = encdata[i];
            }
        }

        return cmdret;
    }

    /**
     * copy numDigit bytes of data starting at startPos
     */
    public static byte[] getBytes(byte[] data, int startPos, int numDigit){
        // startPos + numDigit must not exceed data.length. For example, getBytes({a,b,c,d}, 1, 2)
        // returns {b,c}, and numDigit 0 gives an empty array.
        byte[] ret = new byte[numDigit];
        for(int i=0; i< numDigit; i++){
            ret[i] = data[i + startPos];
        }
        return ret;
    }


}
