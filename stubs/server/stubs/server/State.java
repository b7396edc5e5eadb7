// Part of the server stand-in: its state, the data file's JSON object, held in memory and changed by the answers.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class State {
    public final JsonObject data;

    private State(JsonObject data) {
        this.data = data;
    }

    static State load(String file) {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(in).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** A list of the data file (keys, sites, locks, ...), made when missing. */
    public JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The entry of a list whose field equals the value (case kept), or null. */
    public JsonObject find(String list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && value.equals(o.get(field).getAsString())) {
                return o;
            }
        }
        return null;
    }
}
