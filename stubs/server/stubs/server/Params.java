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
    static final String ENC_IMEI = "_IMEI";
    static final String USER_PASSWORD = "userPassword";
    static final String RAND1 = "rand1";
    static final String KEY_SYS_NAME = "keySysName";
    static final String LOG_TYPE = "LogType";
    static final String OPERATION = "Operation";
    static final String CODE_TYPE = "CodeType";
    static final String LATITUDE = "Latitude";
    static final String LONGITUDE = "Longitude";
    static final String FOOTPRINT_ID = "FootprintId";
    static final String FOOTPRINT_TYPE = "FootprintType";
    static final String ASSET_NAME = "AssetName";
}
