// Part of the server stand-in: site status (GetUserRequiredSite), access and check-in codes (RequestCGSCode) and site location (GetSiteLocation).
// A key's last access is kept as "access" {site, operation: 0 opened, 1 closed, 2 checked in, 3 checked out};
// a site keeps "open", "openedBy" (a key serial, or "desktop") and "checkins" (key serials);
// a site with "authorize": true answers an open with 204 (code authorization pending).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;

class SiteAccessApi {
    static void register(StubServer server) {
        server.on("MobileService/GetUserRequiredSite.aspx", null, r -> status(server.state, r));
        server.on("Mobile.aspx", "RequestCGSCode", r -> code(server.state, r));
        server.on("MobileService/GetSiteLocation.aspx", null, r -> location(server.state, r));
    }

    private static boolean ourServer(State state, Request r) {
        return state.data.get("serverId").getAsString().equals(r.param(Params.SERVER_ID));
    }

    /** The key's last access, closed and at no site when it has none. */
    private static JsonObject access(JsonObject key) {
        if (!key.has("access")) {
            JsonObject access = new JsonObject();
            access.addProperty("site", "");
            access.addProperty("operation", 1);
            key.add("access", access);
        }
        return key.getAsJsonObject("access");
    }

    private static JsonArray checkins(JsonObject site) {
        if (!site.has("checkins")) {
            site.add("checkins", new JsonArray());
        }
        return site.getAsJsonArray("checkins");
    }

    private static boolean isOpen(JsonObject site) {
        return site.has("open") && site.get("open").getAsBoolean();
    }

    private static String result(Object code) {
        JsonObject result = new JsonObject();
        result.addProperty("RequestResult", String.valueOf(code));
        return result.toString();
    }

    /** The IMEI parameter carries the encrypted key serial number. */
    static String status(State state, Request r) {
        JsonObject key = state.find("keys", "serial", r.decrypted(Params.IMEI));
        if (!ourServer(state, r) || key == null || !key.has("imei")) {
            return result(108);
        }
        JsonObject access = access(key);
        JsonObject reply = new JsonObject();
        reply.addProperty("Operation", access.get("operation").getAsInt());
        reply.addProperty("SiteId", Crypto.encrypt(access.get("site").getAsString()));
        JsonObject site = state.find("sites", "id", access.get("site").getAsString());
        reply.addProperty("CheckInCount", site == null ? 0 : checkins(site).size());
        return reply.toString();
    }

    /** The location of a site, found by its id or (check-in in ticket mode) its ticket. */
    static String location(State state, Request r) {
        String siteId = r.decrypted(Params.SITE_ID);
        JsonObject site = state.find("sites", "id", siteId);
        if (site == null) {
            site = state.find("sites", "ticket", siteId);
        }
        if (!ourServer(state, r) || site == null) {
            return result(116);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Latitude", Crypto.encrypt(site.get("lat").getAsString()));
        reply.addProperty("Longitude", Crypto.encrypt(site.get("lon").getAsString()));
        return reply.toString();
    }

    static String code(State state, Request r) {
        String op = r.param(Params.OPERATION);
        boolean checkIn = "CI".equals(op) || "CO".equals(op);
        JsonObject key = ourServer(state, r) ? state.find("keys", "imei", r.decrypted(Params.IMEI)) : null;
        if (key == null) {
            return reply(101, checkIn, null, "");
        }
        if (!key.get("pin").getAsString().equals(r.decrypted(Params.PIN))) {
            return reply(100, checkIn, null, "");
        }
        if (!"5".equals(r.param(Params.CODE_TYPE))) {
            return reply(98, checkIn, null, "");
        }
        if (!Arrays.asList("O", "C", "CI", "CO").contains(op)) {
            return reply(99, checkIn, null, "");
        }
        String siteId = r.decrypted(Params.SITE_ID);
        JsonObject site;
        if ("CI".equals(op) && siteId != null && siteId.endsWith("|parn")) {
            site = state.find("sites", "ticket", siteId.substring(0, siteId.length() - 5));
        } else {
            site = state.find("sites", "id", siteId);
        }
        if (site == null) {
            return reply(116, checkIn, null, "");
        }
        String id = site.get("id").getAsString();
        JsonPrimitive serial = key.getAsJsonPrimitive("serial");
        JsonObject access = access(key);
        int operation = access.get("operation").getAsInt();
        boolean here = id.equals(access.get("site").getAsString());
        switch (op) {
            case "O":
                if (operation == 0 && !here) {
                    return reply(113, false, null, "");
                }
                if (site.has("authorize") && site.get("authorize").getAsBoolean()) {
                    return reply(204, false, null, "");
                }
                site.addProperty("open", true);
                site.add("openedBy", serial);
                move(access, id, 0);
                return codes(state, r, key, site, op);
            case "C":
                if (!isOpen(site)) {
                    return reply(120, false, null, "");
                }
                if (operation != 0 || !here) {
                    return reply(118, false, null, "");
                }
                site.addProperty("open", false);
                site.remove("openedBy");
                move(access, id, 1);
                return codes(state, r, key, site, op);
            case "CI":
                if (operation == 0 || operation == 2) {
                    return reply(126, true, site, "");
                }
                if (!isOpen(site)) {
                    return reply(501, true, site, "Site " + id + " is not open");
                }
                if (site.has("openedBy") && "desktop".equals(site.get("openedBy").getAsString())) {
                    return reply(503, true, site, "Site " + id + " was opened by the desktop application");
                }
                checkins(site).add(serial);
                move(access, id, 2);
                // where the check-in was sent from
                access.addProperty("lat", r.decrypted(Params.LATITUDE));
                access.addProperty("lon", r.decrypted(Params.LONGITUDE));
                return reply(502, true, site, "Checked in to " + id);
            default:
                if (operation == 0 && here) {
                    return reply(512, true, site, "Close site " + id);
                }
                if (operation != 2 || !here) {
                    return reply(118, true, site, "");
                }
                checkins(site).remove(serial);
                move(access, id, 3);
                if (!isOpen(site)) {
                    return reply(120, true, site, "Site " + id + " is already closed");
                }
                return reply(513, true, site, "Checked out of " + id);
        }
    }

    private static void move(JsonObject access, String site, int operation) {
        access.addProperty("site", site);
        access.addProperty("operation", operation);
    }

    /** A check-in reply carries the encrypted Description and the site id as CGSCode; others only the result. */
    private static String reply(int code, boolean checkIn, JsonObject site, String description) {
        if (!checkIn) {
            return result(code);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("RequestResult", code);
        reply.addProperty("Description", Crypto.encrypt(description));
        reply.addProperty("CGSCode", Crypto.encrypt(site == null ? "" : site.get("id").getAsString()));
        return reply.toString();
    }

    /** One ten-digit code per door of the site (or one for the site), made from site, operation, door and time; kept in "codes". */
    private static String codes(State state, Request r, JsonObject key, JsonObject site, String op) {
        JsonArray doors = site.has("doors") ? site.getAsJsonArray("doors") : new JsonArray();
        if (doors.size() == 0) {
            doors.add("Site " + site.get("id").getAsString());
        }
        long now = System.currentTimeMillis();
        JsonArray codes = new JsonArray();
        for (JsonElement door : doors) {
            long seed = (site.get("id").getAsString() + "|" + op + "|" + door.getAsString() + "|" + now).hashCode();
            JsonObject code = new JsonObject();
            code.addProperty("CGSCode", String.format("%010d", Math.floorMod(seed, 10000000000L)));
            code.addProperty("AssetType", door.getAsString());
            codes.add(code);
        }
        int validity = site.has("validity") ? site.get("validity").getAsInt() : 300;
        JsonObject issued = new JsonObject();
        issued.add("key", key.get("serial"));
        issued.add("site", site.get("id"));
        issued.addProperty("operation", op);
        issued.addProperty("lat", r.decrypted(Params.LATITUDE));
        issued.addProperty("lon", r.decrypted(Params.LONGITUDE));
        issued.add("codes", codes);
        state.list("codes").add(issued);
        JsonObject reply = new JsonObject();
        reply.addProperty("RequestResult", "1");
        reply.addProperty("RemainingTime", String.format("%d:%02d:%02d", validity / 3600, validity / 60 % 60, validity % 60));
        reply.addProperty("Description", Crypto.encrypt(codes.toString()));
        return reply.toString();
    }
}
