package com.mivador.acsysmobile.utils.bluetooth;

import org.json.JSONObject;

/**
 * Parses the UploadUserKeyLogs reply: {"IsSuccessful": true|false, "Description": "..."}.
 */
public class ParserJsonData {

    /** True when the server accepted the uploaded key log. */
    public static boolean parserUploadResult(String response, Object result) {
        try {
            return new JSONObject(response).getBoolean("IsSuccessful");
        } catch (Exception e) {
            return false;
        }
    }
}
