/*
 * Holds one user's profile and converts it between two JSON shapes. The local shape uses keys such
 * as "displayName"; the JSON constructor reads it and toJson writes it, with the nickname passed
 * through DmCodec's B62 coding. The server shape uses short keys such as "nick", "gd" and "pver";
 * fromServerJson and fromServerJsonReturn read it and toServerJson writes it. Gender is kept as
 * FEMALE or MALE, while the server uses 0 for female and any other number for male. The avatar
 * getters strip backslashes and write the result back to the field.
 */
package com.syvelin.user;

import android.os.Build;
import android.text.TextUtils;

import com.meldevik.log.DmLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DmProfile {
    public  static final String FEMALE = "f";
    public static final String MALE = "m";
    private final String tag = DmProfile.class.getName();

    private String gender;
    private String signature;
    private String nickName;
    /**
     * default value is {@link Build#MODEL}
     */
    private String deviceName;
    private String avatar;
    private String bigAvatar;
    /**
     * Set only from "pver" in server JSON; the local shape neither reads nor writes it, so a
     * profile rebuilt from toJson output has version 0.
     */
    private long profileVersion;
    private String remarkName;

    public DmProfile() {

    }

    /**
     * Starts a new local profile whose device name defaults to the hardware model.
     */
    public DmProfile(String name) {
        nickName = name;
        deviceName = Build.MODEL;
    }

    public DmProfile(JSONObject json) {
        initJSON(json);
    }

    /**
     * optString yields an empty string for an absent key rather than null, so the decode step
     * below runs even when "displayName" is missing.
     */
    private void initJSON(JSONObject json) {
        if (json != null) {
            gender = json.optString("gender");
            signature = json.optString("signature");
            nickName = json.optString("displayName");
            deviceName = json.optString("deviceName");

            // toJson writes this key through DmCodec.encodeB62 of the name's bytes, so reading it
            // back goes through decodeB62 and new String with the same default charset.
            if (nickName != null) {
                nickName = new String(DmCodec.decodeB62(nickName.toCharArray()));
            }

            avatar = json.optString("avatar");
            bigAvatar = json.optString("bigAvatar");
        }
    }

    public void setRemarkName(String name) {
        this.remarkName = name;
    }

    /**
     * An empty or null remark falls back to the nickname: remark "" with nick "Ann" gives "Ann",
     * and remark "Boss" gives "Boss".
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(remarkName) ? nickName : remarkName;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        if (!TextUtils.isEmpty(avatar)) {
            avatar = avatar.replaceAll("\\\\", "");
        }
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getVersion() {
        return profileVersion;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Leaves out remarkName and profileVersion. nickName must be non-null here because getBytes is
     * called on it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("gender", gender);
            json.put("signature", signature);
            json.put("displayName", DmCodec.encodeB62(nickName.getBytes()));
            json.put("avatar", avatar);
            json.put("deviceName", deviceName);
            json.put("bigAvatar", bigAvatar);
        } catch (JSONException e) {
            DmLog.w(tag, e.getMessage());
        }
        return json;
    }

    public static DmProfile fromJson(JSONObject json) {
        return new DmProfile(json);
    }
    public static DmProfile fromServer(JSONObject json){
        DmProfile profile = new DmProfile();
        profile.fromServerJson(json);
        return profile;
    }
    /**
     * Unlike the local shape, the nickname arrives as plain text with no B62 step. A missing or
     * non-numeric "gd" gives optInt 0 and so FEMALE; "gd" 1 or 2 gives MALE.
     */
    public void fromServerJson(JSONObject json) {
        nickName = json.optString("nick");
        signature = json.optString("sg");
        avatar = json.optString("avurl");
        gender = json.optInt("gd") == 0 ? FEMALE: MALE;
        profileVersion = json.optLong("pver");
        bigAvatar = json.optString("avurl_big");
    }
    /**
     * Does the same as fromServerJson, except that it leaves the signature as it was and returns
     * this so the call can be chained.
     */
    public DmProfile fromServerJsonReturn(JSONObject json) {
        nickName = json.optString("nick");
        avatar = json.optString("avurl");
        gender = json.optInt("gd") == 0 ? FEMALE: MALE;
        profileVersion = json.optLong("pver");
        bigAvatar = json.optString("avurl_big");
        return this;
    }
    public JSONObject toServerJson() {
        JSONObject ret = new JSONObject();
        try {
            // Any gender other than FEMALE, including null, is sent as 1.
            ret.put("gd", FEMALE.equals(gender) ? 0 : 1);
            ret.put("nick", nickName);
            ret.put("sg", signature);
            ret.put("avurl", avatar);
            ret.put("avurl_big", bigAvatar);
        } catch (Exception e) {

        }
        return ret;
    }

    public String getBigAvatar() {
        if(!TextUtils.isEmpty(bigAvatar)) {
            bigAvatar = bigAvatar.replaceAll("\\\\", "");
        }
        return bigAvatar;
    }

    public void setBigAvatar(String bigAvatar) {
        this.bigAvatar = bigAvatar;
    }
}
