// Part of the server stand-in: site status (GetUserRequiredSite), access and check-in codes (RequestCGSCode) and site location (GetSiteLocation).
package stubs.server;

class SiteAccessApi {
    static void register(StubServer server) {
    }
}
