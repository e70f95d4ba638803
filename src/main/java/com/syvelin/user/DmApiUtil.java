/*
 * Builds user API request URLs by putting a scheme and host in front of an endpoint path, then
 * filling the %s placeholders with String.format. getProfileUrl shows the order: the full URL is
 * built first, then the arguments are formatted into it.
 */
package com.syvelin.user;

public class DmApiUtil {

    /**
     * This is a compile-time false, so getFullUrl always takes the https branch with server.
     */
    private static final boolean debugServer = false;
    public static final String server = "api.app.example";
    public static final String debug_server = "203.0.113.10:9006";

    public static final int VER_FOR_REGISTER = 1;
    public static final int VER_FOR_FORGET = 2;
    public static final int VER_VIA_PHONE = 4;

    public static final String VERIFICATIONS_URL = "/v3/users/verifications";
    public static final String USER_URL = "/v3/users";
    public static final String SESSION_URL = "/v3/users/sessions";
    public static final String UPLOAD_RECOMMEND_URL = "/v3/users/recommend";
    public static final String RECOMMEND_UPDATE_THUMB_URL = "/v3/users/recommend/thumb";
    public static final String UPLOAD_APPS_URL = "/v3/materials";
    public static final String UPLOAD_CONTACT_URL = "/v3/users/contacts";
    /**
     * Takes four arguments in the order offset, limit, uid, f; GET_RECOMMEND_URL takes uid,
     * offset, limit.
     */
    public static final String FRIENDS_URL = "/v3/users/friends?offset=%s&limit=%s&uid=%s&f=%s";
    public static final String FRIEND_ADD_DELETE_URL = USER_URL + "/friends";

    public static final String PROFILE_URL_GET = "/v3/users/profile?uid=%s&v=%s";
    public static final String PROFILE_URL_UPDATE = "/v3/users/profile";
    public static final String PROFILES_URL_GET = "/v3/users/profiles?uid=%s&v=%s";

    public static final String SEARCH_USER = USER_URL + "/search";
    public static final String UPDATE_PASSWORD = USER_URL;
    public static final String REMARK_FRIEND = USER_URL + "/friends/memo";

    private static final String RECOMMEND_URL = "/v3/users/recommend";
    public static final String GET_RECOMMEND_URL =  RECOMMEND_URL + "?uid=%s&offset=%s&limit=%s";
    public static final String DELETE_RECOMMEND_URL = RECOMMEND_URL;

    public static final String SHARE_URL = "/v3/upload/share";

    public static final String REPORT = "/v3/users/inform";




    public static String getFullUrl(String partialUrl) {
        return debugServer ? "http://" + debug_server + partialUrl : "https://" + server + partialUrl;
    }

    /**
     * Fills placeholders left to right; too few arguments throw MissingFormatArgumentException,
     * extras are ignored, null becomes the text null, and nothing is URL-encoded.
     */
    public static String getArgUrl(String formatUrl, Object... args) {
        return String.format(formatUrl, args);
    }

    /**
     * For example, uid 42 and version 3 give the full profile URL ending in ?uid=42&v=3; the host
     * also passes through format, so it must hold no percent sign.
     */
    public static String getProfileUrl(String uid, String version) {
            return getArgUrl(getFullUrl(PROFILE_URL_GET), uid, version);
    }
}
