// Part of the server stand-in: ticket, routine and incident access (SiteTicketAccess.aspx) and photo upload (ImageProcessing).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

class TicketApi {
    static final String PAGE = "MobileService/SiteTicketAccess.aspx";

    static void register(StubServer server) {
        server.on(PAGE, "RequestLastSiteStatus", r -> status(server.state, r));
        server.on(PAGE, "SiteAccess", r -> access(server.state, r, false));
        server.on(PAGE, "FootPrintAccess", r -> access(server.state, r, true));
        server.on("Mobile.aspx", "ImageProcessing", r -> upload(server.state, r));
    }

    /** The key registered with this IMEI on this server, or null. */
    private static JsonObject key(State state, Request r) {
        if (!state.data.get("serverId").getAsString().equals(r.param(Params.SERVER_ID))) {
            return null;
        }
        return state.find("keys", "imei", r.decrypted(Params.IMEI));
    }

    /** The key's last site access (site, operation, footprint), made closed when missing. */
    private static JsonObject access(JsonObject key) {
        if (!key.has("access151")) {
            JsonObject access = new JsonObject();
            access.addProperty("site", "");
            access.addProperty("operation", 1);
            key.add("access151", access);
        }
        return key.getAsJsonObject("access151");
    }

    private static String result(Object code) {
        JsonObject result = new JsonObject();
        result.addProperty("RequestResult", String.valueOf(code));
        return result.toString();
    }

    static String status(State state, Request r) {
        JsonObject key = key(state, r);
        if (key == null) {
            return result(101);
        }
        JsonObject access = access(key);
        JsonObject site = state.find("sites", "id", access.get("site").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("WorkFlow", site != null && site.has("workflow") ? site.get("workflow").getAsString() : "A");
        reply.addProperty("Operation", access.get("operation").getAsInt());
        reply.addProperty("SiteId", Crypto.encrypt(access.get("site").getAsString()));
        if (access.has("footprintType")) {
            reply.addProperty("FootprintType", access.get("footprintType").getAsInt());
            reply.addProperty("FootprintId", access.get("footprintId").getAsString());
        }
        if (site != null && site.has("assets")) {
            reply.add("AssetList", site.get("assets"));
        }
        return reply.toString();
    }

    static String access(State state, Request r, boolean footprint) {
        JsonObject key = key(state, r);
        if (key == null) {
            return result(101);
        }
        if (!key.get("pin").getAsString().equals(r.decrypted(Params.PIN))) {
            return result(100);
        }
        String op = r.param(Params.OPERATION);
        if (!Arrays.asList("O", "C", "RO").contains(op) || !"5".equals(r.param(Params.CODE_TYPE))) {
            return result(99);
        }
        JsonObject site = state.find("sites", "id", r.decrypted(Params.SITE_ID));
        if (site == null) {
            return result(116);
        }
        JsonObject access = access(key);
        boolean atSite = access.get("operation").getAsInt() == 0;
        boolean sameSite = atSite && access.get("site").getAsString().equals(site.get("id").getAsString());
        JsonObject ticket = null;
        if (footprint) {
            String type = r.param(Params.FOOTPRINT_TYPE);
            ticket = state.find("footprints", "id", r.decrypted(Params.FOOTPRINT_ID));
            if (ticket == null || !ticket.get("type").getAsString().equals(type)
                    || !ticket.get("site").getAsString().equals(site.get("id").getAsString())) {
                return result(134);
            }
            boolean closed = ticket.get("closed").getAsBoolean();
            if (closed && !"RO".equals(op)) {
                return result(304);
            }
            if (!closed && "RO".equals(op)) {
                return result(306);
            }
        } else if ("RO".equals(op)) {
            return result(99);
        }
        String assetNames = r.param(Params.ASSET_NAME);
        JsonArray codes = new JsonArray();
        if (assetNames != null && !assetNames.isEmpty() && site.has("assets")) {
            if (!sameSite) {
                return result(118);
            }
            List<String> names = Arrays.asList(assetNames.split("\\|"));
            for (String name : names) {
                JsonObject asset = asset(site.getAsJsonArray("assets"), name);
                if (asset == null) {
                    return result(125);
                }
                if (asset.get("Operation").getAsInt() == ("C".equals(op) ? 1 : 0)) {
                    return result("C".equals(op) ? 124 : 126);
                }
            }
            for (String name : names) {
                asset(site.getAsJsonArray("assets"), name).addProperty("Operation", "C".equals(op) ? 1 : 0);
                codes.add(code(site, op, name));
            }
        } else if ("C".equals(op)) {
            if (!sameSite) {
                return result(118);
            }
            if (site.has("assets") && hasOpen(site.getAsJsonArray("assets"))) {
                return result(122);
            }
            access.addProperty("operation", 1);
            codes.add(code(site, op, "Site " + site.get("id").getAsString()));
        } else {
            if (atSite) {
                return result(sameSite ? 126 : 113);
            }
            if (ticket != null) {
                ticket.addProperty("closed", false);
                access.addProperty("footprintType", ticket.get("type").getAsInt());
                access.addProperty("footprintId", ticket.get("id").getAsString());
            } else {
                access.remove("footprintType");
                access.remove("footprintId");
            }
            access.addProperty("site", site.get("id").getAsString());
            access.addProperty("operation", 0);
            codes.add(code(site, op, "Site " + site.get("id").getAsString()));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("RequestResult", "1");
        reply.addProperty("RemainingTime", "0:05:00");
        reply.addProperty("Description", Crypto.encrypt(codes.toString()));
        return reply.toString();
    }

    /** The asset of that name in the tree, or null. */
    private static JsonObject asset(JsonArray assets, String name) {
        for (JsonElement e : assets) {
            JsonObject asset = e.getAsJsonObject();
            if (asset.get("AssetName").getAsString().equals(name)) {
                return asset;
            }
            JsonObject child = asset.has("AssetList") ? asset(asset.getAsJsonArray("AssetList"), name) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static boolean hasOpen(JsonArray assets) {
        for (JsonElement e : assets) {
            JsonObject asset = e.getAsJsonObject();
            if (asset.get("Operation").getAsInt() == 0
                    || asset.has("AssetList") && hasOpen(asset.getAsJsonArray("AssetList"))) {
                return true;
            }
        }
        return false;
    }

    /** One code entry: ten digits made from the site, the operation, the asset and the time. */
    private static JsonObject code(JsonObject site, String op, String assetType) {
        long seed = (site.get("id").getAsString() + "|" + op + "|" + assetType + "|" + System.nanoTime()).hashCode();
        JsonObject code = new JsonObject();
        code.addProperty("CGSCode", String.format("%010d", Math.floorMod(seed, 10000000000L)));
        code.addProperty("AssetType", assetType);
        return code;
    }

    /** Keeps each photo record of the posted group in the list "photos"; "Success" is what both uploaders accept. */
    static String upload(State state, Request r) {
        if (!state.data.get("serverId").getAsString().equals(r.param(Params.SERVER_ID))) {
            return result(99);
        }
        JsonArray records;
        try {
            records = JsonParser.parseString(r.body).getAsJsonArray();
        } catch (Exception e) {
            return result(99);
        }
        if (records.size() == 0) {
            return result(99);
        }
        for (JsonElement e : records) {
            JsonObject record = e.getAsJsonObject();
            if (!record.has("groupid") || !record.has("actiontype")
                    || state.find("keys", "imei", record.has("userid") ? record.get("userid").getAsString() : null) == null) {
                return result(101);
            }
        }
        for (JsonElement e : records) {
            state.list("photos").add(e);
        }
        return "Success";
    }
}
