// Part of the server stand-in: the query parameter names the app sends (its R.string.wp_* values and literals).
package stubs.server;

final class Params {
    static final String LOCK_ID = "LockId";
    static final String LOCK_OPERATION = "Operation";
    static final String ASSET_ID = "AssetId";
    static final String METHOD = "Method";
    static final String IMEI = "IMEI";
    static final String SERVER_ID = "ServerId";
    static final String SITE_ID = "SiteId";
    static final String PIN = "PIN";
    static final String KEY = "Key";
    static final String ACCEPT = "Accept";
}
