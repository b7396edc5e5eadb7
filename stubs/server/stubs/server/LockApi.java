// Part of the server stand-in: padlock users and locks (the requests of WebServiceUtilsLck).
package stubs.server;

class LockApi {
    static void register(StubServer server) {
    }
}
