// Part of the server stand-in: ticket, routine and incident access (SiteTicketAccess.aspx) and photo upload (ImageProcessing).
package stubs.server;

class TicketApi {
    static void register(StubServer server) {
    }
}
