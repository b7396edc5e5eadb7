// Part of the server stand-in: electronic key system info (LoadSystemInfo) and key log upload (UploadUserKeyLogs).
package stubs.server;

class KeyApi {
    static void register(StubServer server) {
    }
}
