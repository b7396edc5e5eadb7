// Part of the server stand-in: electronic key system info (LoadSystemInfo) and key log upload (UploadUserKeyLogs).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

class KeyApi {
    static void register(StubServer server) {
        server.on("MobileService/LoadSystemInfo.aspx", null, request -> loadSystemInfo(server.state, request));
        server.on("MobileService/UploadUserKeyLogs.aspx", null, request -> uploadUserKeyLogs(server.state, request));
    }

    /** The key system's name and secrets, each byte XOR ((rand1 + rand2 + i) & 0xFF), for a registered phone. */
    private static String loadSystemInfo(State state, Request request) {
        JsonObject system = state.data.getAsJsonObject("keySystem");
        JsonObject key = state.find("keys", "imei", request.decrypted(Params.ENC_IMEI));
        JsonObject answer = new JsonObject();
        if (!state.data.get("serverId").getAsString().equals(request.param(Params.SERVER_ID)) || key == null
                || !key.has("pin") || !key.get("pin").getAsString().equals(request.decrypted(Params.USER_PASSWORD))) {
            answer.addProperty("IsSuccessful", false);
            answer.addProperty("Description", "Unknown phone or wrong PIN");
            return answer.toString();
        }
        int rand1 = Integer.parseInt(request.param(Params.RAND1));
        int rand2 = new Random().nextInt(100000);
        answer.addProperty("IsSuccessful", true);
        answer.addProperty("Description", "System " + system.get("name").getAsString());
        answer.addProperty("Rand2", rand2);
        answer.addProperty("ServerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        answer.add("KeySysName", encrypt(system.get("name").getAsString(), rand1, rand2));
        answer.add("SystemPassword", encrypt(system.get("systemPassword").getAsString(), rand1, rand2));
        answer.add("KeySysCode", encrypt(system.get("keySysCode").getAsString(), rand1, rand2));
        return answer.toString();
    }

    private static JsonArray encrypt(String text, int rand1, int rand2) {
        JsonArray array = new JsonArray();
        byte[] plain = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < plain.length; i++) {
            array.add((plain[i] ^ (rand1 + rand2 + i)) & 0xFF);
        }
        return array;
    }

    /** Keeps the uploaded keylog.xml in list "keyLogs" with the system name and log type (0 open, 1 close, 2 confirmation). */
    private static String uploadUserKeyLogs(State state, Request request) {
        JsonObject answer = new JsonObject();
        String logType = request.param(Params.LOG_TYPE);
        if (!state.data.getAsJsonObject("keySystem").get("name").getAsString().equals(request.param(Params.KEY_SYS_NAME))
                || !state.data.get("serverId").getAsString().equals(request.param(Params.SERVER_ID))
                || logType == null || !logType.matches("[012]") || !request.body.contains("<UserKeyLogs>")) {
            answer.addProperty("IsSuccessful", false);
            answer.addProperty("Description", "Log not accepted");
            return answer.toString();
        }
        JsonObject log = new JsonObject();
        log.addProperty("keySysName", request.param(Params.KEY_SYS_NAME));
        log.addProperty("logType", Integer.parseInt(logType));
        log.addProperty("file", request.body);
        state.list("keyLogs").add(log);
        answer.addProperty("IsSuccessful", true);
        answer.addProperty("Description", "Log received");
        return answer.toString();
    }
}
