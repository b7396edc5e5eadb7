// Part of the server stand-in: one request as the app sent it.
package stubs.server;

import java.util.Map;

public class Request {
    public final String path;
    public final Map<String, String> params;
    public final String body;

    Request(String path, Map<String, String> params, String body) {
        this.path = path;
        this.params = params;
        this.body = body;
    }

    /** A parameter as sent (null when absent); names are matched without regard to case. */
    public String param(String name) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** A parameter the app encrypted with its EncryptDecrypt. */
    public String decrypted(String name) {
        return Crypto.decrypt(param(name));
    }
}
