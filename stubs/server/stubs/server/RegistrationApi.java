// Part of the server stand-in: registration (MobileDeviceRegistration) and app information (AppInformation).
package stubs.server;

class RegistrationApi {
    static void register(StubServer server) {
    }
}
