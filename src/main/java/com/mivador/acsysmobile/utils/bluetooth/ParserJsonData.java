package com.mivador.acsysmobile.utils.bluetooth;

/**
 * Parses the UploadUserKeyLogs reply.
 */
public class ParserJsonData {

    /** True when the server accepted the uploaded key log. */
    public static boolean parserUploadResult(String response, Object result) {
        throw new UnsupportedOperationException();
    }
}
