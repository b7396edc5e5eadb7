// Part of the server stand-in: answers to the push prompts (PushNotification.aspx: SiteHandOver, CodeAuthorization),
// recorded per key in the list "answers".
package stubs.server;

import com.google.gson.JsonObject;

class PushApi {
    static void register(StubServer server) {
        for (String method : new String[]{"SiteHandOver", "CodeAuthorization"}) {
            server.on("MobileService/PushNotification.aspx", method, r -> answer(server.state, method, r));
        }
    }

    private static String answer(State state, String method, Request r) {
        JsonObject key = state.find("keys", "serial", r.param(Params.KEY));
        String accept = r.param(Params.ACCEPT);
        JsonObject result = new JsonObject();
        boolean ourServer = state.data.get("serverId").getAsString().equals(r.param(Params.SERVER_ID));
        if (!ourServer || key == null || !key.has("imei")) {
            result.addProperty("RequestResult", 108);
        } else if (!"1".equals(accept) && !"0".equals(accept)) {
            result.addProperty("RequestResult", 0);
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("key", key.get("serial").getAsString());
            answer.addProperty("method", method);
            answer.addProperty("accept", accept);
            state.list("answers").add(answer);
            result.addProperty("RequestResult", 1);
        }
        return result.toString();
    }
}
