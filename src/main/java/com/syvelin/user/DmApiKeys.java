/*
 * Holds, as shared constants, the names of HTTP headers and of request and response fields, plus
 * integer codes for verification; nothing is computed. Constants are grouped by feature, and
 * several groups reuse the same short value, so a value alone does not tell which constant
 * produced it.
 */
package com.syvelin.user;

/**
 * 接口用key
 */
public class DmApiKeys {
    /**
     * Custom request header names; HEADER_KEY_AUTH and HEADER_KEY_CONTENT_TYPE are the standard
     * HTTP names.
     */
    public static final String HEADER_KEY_X_NETWORK = "X-NetWork";
    public static final String HEADER_KEY_X_DEVID = "X-DevId";
    public static final String HEADER_KEY_X_VC = "X-VC";
    public static final String HEADER_KEY_X_CH = "X-CH";
    public static final String HEADER_KEY_X_VRC = "X-VRC";
    public static final String HEADER_KEY_X_COOKIE = "X-CK";
    public static final String HEADER_KEY_X_CHN = "X-CHN";
    public static final String HEADER_KEY_AUTH = "Authorization";
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-type";
    public static final String HEADER_KEY_X_SET_COOKIE = "X-SetCK";
    public static final String HEADER_KEY_CONFIG_TYPE = "X-CTAG";
    public static final String HEADER_KEY_X_USERTAG = "X-UserTag";

    /**
     * Standard HTTP names for setting and sending cookies and for a redirect target.
     */
    public static final String HEADER_KEY_SET_COOKIE = "Set-Cookie";
    public static final String HEADER_KEY_COOKIE = "Cookie";
    public static final String HEADER_KEY_LOCATION = "Location";


    /**
     * Field names for user account requests; many are one or two letters, so the constant name is
     * the only readable label.
     */
    public static final String USERS_KEY_UIDS = "uids";
    public static final String USERS_KEY_IMEI = "imei";
    public static final String USERS_KEY_MAC = "mac";
    public static final String USERS_KEY_PWD = "pwd";
    public static final String USERS_KEY_CHANNEL = "ch";
    public static final String USERS_KEY_USERS = "d";
    public static final String USERS_KEY_VERSION = "vc";
    public static final String USERS_KEY_VCODE = "vrc";
    public static final String USERS_KEY_UID = "uid";
    public static final String USERS_KEY_XMPP_PASS = "xp";
    public static final String USERS_KEY_TYPE = "type";
    public static final String USERS_KEY_CODE = "code";
    public static final String USERS_KEY_ID = "id";

    /**
     * A header name paired with the fixed value on the next line.
     */
    public static final String HEADER_KEY_X_WAP = "X-Wap-Proxy-Cookie";
    public static final String HEADER_KEY_X_WAP_VALUE = "none";


    /**
     * Upload fields for recommended files; RECOMMEND_KEY_UPLOAD_FILES and RECOMMEND_FILES share
     * files, and RECOMMEND_KEY_FILE_PATH and RECOMMEND_DELETE_PATH share path.
     */
    public static final String RECOMMEND_KEY_FILE_NAME = "fname";
    public static final String RECOMMEND_KEY_FILE_PATH = "path";
    public static final String RECOMMEND_KEY_FILE_SIZE = "fsize";
    public static final String RECOMMEND_KEY_FILE_MD5 = "md5";
    public static final String RECOMMEND_KEY_FILE_CATEGORY = "category";
    public static final String RECOMMEND_KEY_FILE_THUMB = "thumb";
    public static final String RECOMMEND_KEY_UPLOAD_MSG = "msg";
    public static final String RECOMMEND_KEY_UPLOAD_FILES = "files";

    public static final String RECOMMEND_KEY_THUMB_URL = "url";

    /**
     * Short field names for recommend listings, separate from the upload keys above even where
     * they overlap, such as RECOMMEND_PATH against RECOMMEND_KEY_FILE_PATH.
     */
    public static final String RECOMMEND_CATEGORY = "c";
    public static final String RECOMMEND_FILES = "files";
    public static final String RECOMMEND_PATH = "p";
    public static final String RECOMMEND_NAME = "n";
    public static final String RECOMMEND_THUMB = "t";
    public static final String RECOMMEND_HAS_MORE = "hasMore";
    public static final String RECOMMEND_DATE = "dt";
    public static final String RECOMMEND_DELETE_PATH = "path";


    public static final String USER_KEY_LOC = "loc";
    public static final String USER_KEY_DIF = "dif";


    public static final String FRIENDS_KEY_SIZE = "size";
    /**
     * FRIENDS_KEY_CURRENT_NUMBER and FRIENDS_KEY_U_NICK both hold n, as does RECOMMEND_NAME, so
     * which one applies depends on the payload being read.
     */
    public static final String FRIENDS_KEY_CURRENT_NUMBER = "n";
    public static final String FRIENDS_KEY_UID = "u";
    public static final String FRIENDS_KEY_REMARK = "m";
    public static final String FRIENDS_KEY_PROFILE_VER = "pver";
    public static final String FRIENDS_KEY_PROFILE = "p";
    public static final String FRIENDS_KEY_FUIDS = "fuids";
    public static final String FRIENDS_KEY_U_NICK = "n";


    /**
     * PROFILE_KEY_PROFILE_VER and FRIENDS_KEY_PROFILE_VER share pver, so the version field has one
     * name in both payloads.
     */
    public static final String PROFILE_KEY_GENDER = "gd";
    public static final String PROFILE_KEY_AVURL = "avurl";
    public static final String PROFILE_KEY_AVURL_BIG = "avurl_big";
    public static final String PROFILE_KEY_SIGN = "sg";
    public static final String PROFILE_KEY_PROFILE_VER = "pver";
    public static final String PROFILE_KEY_NICK = "nick";

    /**
     * Values 1, 2 and 4 equal DmApiUtil's VER_FOR_REGISTER, VER_FOR_FORGET and VER_VIA_PHONE, so
     * the two sets must change together.
     */
    public static final int VERIFY_FOR_REGISTER = 1;
    public static final int VERIFY_FOR_FORGET = 2;      //修改密码时用
    public static final int VERIFY_FOR_BIND = 3;
    public static final int VERIFY_VIA_SMS = 4;

    public static final String VERIFY_KEY_FOR = "for";
    public static final String VERIFY_KEY_VIA = "via";
    public static final String VERIFY_KEY_TO = "to";


    /**
     * SHARE_KEY_FILE_REAL_NAME holds fname while SHARE_KEY_FILE_NAME holds etag, so the two are
     * not interchangeable.
     */
    public static final String SHARE_KEY_FILE_REAL_NAME = "fname";
    public static final String SHARE_KEY_FILE_NAME = "etag";
    public static final String SHARE_KEY_FILE_SIZE = "fsize";
    public static final String SHARE_KEY_USER_NAME = "uname";
    public static final String SHARE_KEY_THUMB_URL = "thumb";
    public static final String SHARE_KEY_AUDIO_ARTIST = "artist";

    /**
     * REPORT_REASON_CUSTOM_REASON reuses m, the same value as FRIENDS_KEY_REMARK.
     */
    public static final String REPORT_REASON_LIST = "rn";
    public static final String REPORT_REASON_CUSTOM_REASON = "m";
    public static final String REPORT_TIME = "c@";


    public static final String SEARCH_USER_KEY = "key";
    public static final String SEARCH_PAGE_SIZE = "pageSize";
    public static final String SEARCH_PAGE_NUM = "pageNum";
}
