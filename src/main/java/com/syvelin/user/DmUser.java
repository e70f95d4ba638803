/*
 * Account record with two JSON round trips. toJson and fromJson store a DmUser locally as DmJson,
 * with the messaging password encrypted under "xp". fromServer reads a server login reply and,
 * when it contains a "p" object, saves the profile through DmLocalUserManager. Equality compares
 * usernames only.
 */
package com.syvelin.user;

import org.json.JSONObject;

public class DmUser {

  public static final int TYPE_SINA = 2;
  public static final int TYPE_MOBILE = 4;
  public static final int TYPE_RR = 5;
  public static final int TYPE_IMEI = 6;
  public static final int TYPE_QQ = 7;
  public static final int TYPE_WEIXIN = 8;
  /**
   * Optional "+" followed by digits; the email pattern requires text on both sides of an "@", and
   * the password pattern accepts 6 to 16 characters of any kind.
   */
  public static final String phoneNumRegex = "\\+?\\d+";
  public static final String emailRegex = ".+@.+";
  public static final String pwdRegex = ".{6,16}";
  public String username;
  public String password;
  public String imei;
  public String userId;
  public String xmppPass;

  public String cookie;
  public int type;
  public String token;
  public int isNew;

  public DmJson toJson() {
    DmJson json = new DmJson();
    json.put("username", username);
    json.put("password", password);
    // Writes the device's current IMEI from DmPhoneUtil, not the imei field, so fromJson later
    // reads back the value seen at save time.
    json.put("imei", DmPhoneUtil.getImei());
    json.put("token", token);
    json.put("type", type);
    // fromJson reads the same "usreId" key, so userId survives the round trip.
    json.put("usreId", userId);
    json.put("cookie", cookie);
    // "xp" is written only for a non-empty password; without the key, fromJson leaves xmppPass as
    // it was.
    if (xmppPass != null && xmppPass.length() > 0) {
      json.put("xp", DmSecureUtil.encryptB64(xmppPass));
    }

    return json;
  }

  public DmUser() {

  }

  public DmUser(DmJson json) {
    fromJson(json);
  }

  public DmUser fromJson(DmJson json) {
    if (json != null) {
      username = json.optString("username");
      password = json.optString("password");
      imei = json.optString("imei");
      token = json.optString("token");
      type = json.optInt("type");
      userId = json.optString("usreId");
      cookie = json.optString("cookie");
      String xp = json.optString("xp");
      if (xp != null && xp.length() > 0) {
        xmppPass = DmSecureUtil.decryptB64(xp);
      }
    }
    return this;
  }

  public static DmUser fromServer(JSONObject json) {
    DmUser user = newFromServer(json);
    if (json.has("p")) {
      JSONObject profileJson = json.optJSONObject("p");
      if (profileJson != null) {
        DmProfile.fromServer(profileJson);
        DmLocalUserManager.getInstance().saveProfile(DmProfile.fromServer(profileJson));
      }
    }
    return user;
  }

  public static DmUser newFromServer(JSONObject json) {
    DmUser user = new DmUser();
    user.userId = json.optString("uid");
    user.cookie = json.optString("cookie");
    // Stored exactly as received from the server; toJson encrypts it only when saving.
    user.xmppPass = json.optString("xp");
    user.isNew = json.optInt("n");
    return user;
  }

  @Override
  public String toString() {
    return toJson().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof DmUser) {
      DmUser user = (DmUser) o;
      // A null username never matches, so two users without usernames are unequal.
      if (this.username != null && this.username.equals(user.username)) {
        return true;
      }
    }
    return false;
  }

}
