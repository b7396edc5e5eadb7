// Part of the server stand-in: padlock users and locks (the Mobile.aspx requests of WebServiceUtilsLck).
// Users (list "users": imei, serverId, pin, lastLock) come from UserRegistration; locks (list "locks": id, site, asset,
// password, newPassword while registering, status O/C, imei of the phone that opened or closed it last) from
// LockRegistration at a site and asset of list "sites". A PIN that is sent must be the user's; the lock screens send ""
// once the user has given it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

class LockApi {
    static final int OK = 1, WRONG_REQUEST = 99, WRONG_PIN = 100, UNKNOWN_PHONE = 101, NO_RIGHT = 119,
            NOT_CLOSED = 122, SITE_UNKNOWN = 116, ASSET_UNKNOWN = 125, UNKNOWN_LOCK = 128, REGISTERING = 301;
    private static final SecureRandom RANDOM = new SecureRandom();

    interface UserApi {
        String answer(State state, JsonObject user, Request r);
    }

    static void register(StubServer server) {
        server.on("Mobile.aspx", "UserRegistration", r -> userRegistration(server.state, r));
        on(server, "LastStatus", LockApi::lastStatus);
        on(server, "LockOpenAccess", (s, u, r) -> withLock(s, r, lock -> lockReply(lock)));
        on(server, "LastLockStatus", (s, u, r) -> withLock(s, r, lock -> lockReply(lock)));
        on(server, "UpdateStatusAccess", LockApi::updateStatus);
        on(server, "RegisterLockUpdate", LockApi::registerLockUpdate);
        on(server, "DeleteLock", LockApi::deleteLock);
        on(server, "LockRegistration", LockApi::lockRegistration);
    }

    /** A request of a registered phone: IMEI and ServerId of a user, and the user's PIN if one is sent. */
    private static void on(StubServer server, String method, UserApi api) {
        server.on("Mobile.aspx", method, r -> {
            JsonObject user = server.state.find("users", "imei", r.decrypted(Params.IMEI));
            if (user == null || !user.get("serverId").getAsString().equals(r.param(Params.SERVER_ID))) {
                return reply(UNKNOWN_PHONE, "This phone is not registered");
            }
            String pin = r.decrypted(Params.PIN);
            if (r.param(Params.PIN) != null && (pin == null || !pin.isEmpty() && !pin.equals(user.get("pin").getAsString()))) {
                return reply(WRONG_PIN, "Wrong PIN");
            }
            return api.answer(server.state, user, r);
        });
    }

    private static String userRegistration(State state, Request r) {
        String imei = r.decrypted(Params.IMEI);
        String pin = r.decrypted(Params.PIN);
        if (imei == null || imei.isEmpty() || pin == null || !pin.matches("\\d{4}")) {
            return reply(WRONG_REQUEST, "Wrong request format");
        }
        if (!state.data.get("serverId").getAsString().equals(r.param(Params.SERVER_ID))) {
            return reply(WRONG_REQUEST, "Unknown server id");
        }
        JsonObject user = state.find("users", "imei", imei);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("imei", imei);
            state.list("users").add(user);
        }
        user.addProperty("serverId", r.param(Params.SERVER_ID));
        user.addProperty("pin", pin);
        return reply(OK, "Registered");
    }

    private static String lastStatus(State state, JsonObject user, Request r) {
        JsonObject lock = user.has("lastLock") ? state.find("locks", "id", user.get("lastLock").getAsString()) : null;
        if (lock == null) {
            return reply(OK, "No lock used");
        }
        JsonObject result = result(OK, "Last lock");
        result.addProperty("LockId", Crypto.encrypt(lock.get("id").getAsString()));
        result.addProperty("Status", Crypto.encrypt(lock.get("status").getAsString()));
        return result.toString();
    }

    private static String updateStatus(State state, JsonObject user, Request r) {
        String operation = r.param(Params.LOCK_OPERATION);
        if (!"O".equals(operation) && !"C".equals(operation)) {
            return reply(WRONG_REQUEST, "Wrong request format");
        }
        return withLock(state, r, lock -> {
            String imei = user.get("imei").getAsString();
            if ("O".equals(lock.get("status").getAsString()) && !imei.equals(lock.get("imei").getAsString())) {
                return reply(NO_RIGHT, "The lock is open by another user");
            }
            lock.addProperty("status", operation);
            lock.addProperty("imei", imei);
            user.addProperty("lastLock", lock.get("id").getAsString());
            return reply(OK, "Status recorded");
        });
    }

    private static String registerLockUpdate(State state, JsonObject user, Request r) {
        JsonObject lock = state.find("locks", "id", r.decrypted(Params.LOCK_ID));
        if (lock == null || !lock.has("newPassword")) {
            return reply(UNKNOWN_LOCK, "No registration of this lock is going on");
        }
        lock.add("password", lock.remove("newPassword"));
        return reply(OK, "Lock registered");
    }

    private static String deleteLock(State state, JsonObject user, Request r) {
        return withLock(state, r, lock -> {
            if (!"C".equals(lock.get("status").getAsString())) {
                return reply(NOT_CLOSED, "The lock is open, close it first");
            }
            state.list("locks").remove(lock);
            return reply(OK, "Lock deleted");
        });
    }

    private static String lockRegistration(State state, JsonObject user, Request r) {
        String id = r.decrypted(Params.LOCK_ID);
        if (id == null || !id.matches("[A-Za-z]{4}\\d{4}")) {
            return reply(WRONG_REQUEST, "Wrong request format");
        }
        JsonObject site = state.find("sites", "id", r.decrypted(Params.SITE_ID));
        if (site == null) {
            return reply(SITE_UNKNOWN, "The site does not exist");
        }
        String asset = r.decrypted(Params.ASSET_ID);
        if (!hasAsset(site.getAsJsonArray("assets"), asset)) {
            return reply(ASSET_UNKNOWN, "The asset does not exist");
        }
        JsonObject lock = state.find("locks", "id", id);
        if (lock != null && lock.has("password")) {
            return reply(WRONG_REQUEST, "The lock is already registered");
        }
        int code = lock == null ? OK : REGISTERING;
        if (lock == null) {
            lock = new JsonObject();
            lock.addProperty("id", id);
            lock.addProperty("status", "C");
            lock.addProperty("imei", "");
            lock.addProperty("newPassword", String.format("%06d", 1 + RANDOM.nextInt(999999)));
            state.list("locks").add(lock);
        }
        lock.addProperty("site", site.get("id").getAsString());
        lock.addProperty("asset", asset);
        JsonObject result = result(code, "New lock password");
        result.addProperty("LockId", Crypto.encrypt(id));
        result.addProperty("LockPassword", Crypto.encrypt(lock.get("newPassword").getAsString()));
        return result.toString();
    }

    private static boolean hasAsset(JsonArray assets, String name) {
        if (assets == null || name == null) {
            return false;
        }
        for (JsonElement e : assets) {
            JsonObject asset = e.getAsJsonObject();
            if (name.equals(asset.get("AssetName").getAsString()) || hasAsset(asset.getAsJsonArray("AssetList"), name)) {
                return true;
            }
        }
        return false;
    }

    interface LockAnswer {
        String answer(JsonObject lock);
    }

    /** Answers for a registered lock (one with a password), or says the lock is unknown. */
    private static String withLock(State state, Request r, LockAnswer answer) {
        JsonObject lock = state.find("locks", "id", r.decrypted(Params.LOCK_ID));
        if (lock == null || !lock.has("password")) {
            return reply(UNKNOWN_LOCK, "Unknown lock");
        }
        return answer.answer(lock);
    }

    private static String lockReply(JsonObject lock) {
        JsonObject result = result(OK, "Lock found");
        for (String[] field : new String[][]{{"LockId", "id"}, {"Status", "status"}, {"IMEI", "imei"}, {"LockPassword", "password"}}) {
            result.addProperty(field[0], Crypto.encrypt(lock.get(field[1]).getAsString()));
        }
        return result.toString();
    }

    private static JsonObject result(int code, String description) {
        JsonObject result = new JsonObject();
        result.addProperty("Result", code);
        result.addProperty("Description", description);
        return result;
    }

    private static String reply(int code, String description) {
        return result(code, description).toString();
    }
}
