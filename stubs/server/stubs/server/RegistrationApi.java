// Part of the server stand-in: registration (MobileDeviceRegistration) and app information (AppInformation).
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class RegistrationApi {
    static final int OK = 1, BAD_REQUEST = 99, IMEI_KEY_MISMATCH = 101, WRONG_KEY_ID = 108;

    static void register(StubServer server) {
        server.on("Mobile.aspx", "MobileDeviceRegistration", r -> result(registration(server.state, r)));
        server.on("Mobile.aspx", "AppInformation", r -> result(appInformation(server.state, r)));
    }

    /** Records the phone's IMEI and PIN on the key named by its serial. */
    private static int registration(State state, Request r) {
        String serial = r.decrypted(Params.KEY), imei = r.decrypted(Params.IMEI), pin = r.decrypted(Params.PIN);
        if (serial == null || imei == null || pin == null || imei.isEmpty() || !pin.matches("\\d{4}")) {
            return BAD_REQUEST;
        }
        JsonObject key = state.find("keys", "serial", serial);
        if (key == null || !state.data.get("serverId").getAsString().equals(r.param(Params.SERVER_ID))) {
            return WRONG_KEY_ID;
        }
        if (key.has("imei") && !imei.equals(key.get("imei").getAsString())) {
            return IMEI_KEY_MISMATCH;
        }
        key.addProperty("imei", imei);
        key.addProperty("pin", pin);
        return OK;
    }

    /** Keeps the app's information (its encrypted JSON body) on the registered key it names. */
    private static int appInformation(State state, Request r) {
        String text = Crypto.decrypt(r.body == null ? null : r.body.trim());
        if (text == null || !state.data.get("serverId").getAsString().equals(r.param(Params.SERVER_ID))) {
            return BAD_REQUEST;
        }
        JsonObject info = JsonParser.parseString(text).getAsJsonObject();
        JsonObject key = state.find("keys", "serial", info.has("keyid") ? info.get("keyid").getAsString() : null);
        if (key == null) {
            return WRONG_KEY_ID;
        }
        if (!key.has("imei") || !info.has("imei") || !key.get("imei").getAsString().equals(info.get("imei").getAsString())) {
            return IMEI_KEY_MISMATCH;
        }
        key.add("appinfo", info);
        return OK;
    }

    private static String result(int code) {
        JsonObject result = new JsonObject();
        result.addProperty("RequestResult", code);
        return result.toString();
    }
}
