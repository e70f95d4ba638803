/*
 * Holds the full detail of one album and fills it from two JSON shapes. parse reads a "sokuAlbum"
 * wrapper with strict get calls, so any missing key throws and the whole parse fails. doHotParse
 * reads a flat object with different key names and opt calls, so missing keys fall back to "" or
 * 0. toJson writes the flat shape back, so its output can be read by doHotParse, though only some
 * fields survive the round trip. Each play source becomes a SokuPlayAddressEntity holding
 * SokuPlayUrlEntity lists and a SourceSiteEntity with per-list counts.
 */
package com.rallero.video.parser.soku;

import android.text.Html;
import android.text.TextUtils;

import com.rallero.video.parser.config.ParserConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so every field type stored here (play address entities, source site entities,
 * actors) must also be serializable for the object to be written out.
 */
public class SokuDetailInfo implements Serializable {
    private static final long serialVersionUID = 207575298990738682L;
    public List<SokuActor>    actors           = null;
    public String             albumId          = "";
    public String             area             = "";
    public String             categories       = "";
    public String             channel          = "";
    public String             desc             = "";
    public ArrayList          directors        = null;
    private String            name             = "";
    public String             picUrl           = "";
    public List<SokuPlayAddressEntity> playAddress = null;
    public String             playUrl          = "";
    public String             playtimes        = "";
    public String             score            = "";
    public String             shortDesc        = "";
    public String             sourceType       = "";
    public String             serialized       = "";
    public String             updateTip        = "";
    public String             released         = "";
    public String             rating           = "";
    public ArrayList          alias            = null;
    public String             enName           = "";
    public boolean            collect          = false;
    /**
     * Never reassigned by the parsers shown here; it starts as an empty set.
     */
    public Set                downOrders       = new HashSet();
    /**
     * The value -1 is the unset state; none of the parsers here assign it.
     */
    public int                likeFlag         = -1;
    public boolean            mExpanded        = false;
    public String             commentCount     = "";
    public String             totalNum         = "";
    public String             sourceId         = "";
    public String             playlistCount    = "";
    /**
     * Set only by doSelfParse, and true only when the JSON "needMoney" string parses to exactly 1.
     */
    public boolean            needMoney        = false;
    public String             thumbnail        = "";
    public String             transitionUrl    = "";
    public String             tvStation        = "";
    public int                like;
    public int                disLike;
    public int                sourceSiteIndex;
    public boolean            tabDown;
    public boolean            showAll;

    public SokuDetailInfo() {

    }

    /**
     * Used by parse with false; the no-arg constructor keeps the field's default of false as well.
     */
    public SokuDetailInfo(boolean isHtml) {
        this.isHtml = isHtml;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the English name when the device language ends with "en" and enName is non-empty.
     * Otherwise it returns the plain name.
     */
    public String getName() {
        // Any failure while reading the locale (for example ParserConfig.context not yet set) is
        // swallowed, and the method falls back to name.
        try {
            Locale locale = ParserConfig.context.getResources().getConfiguration().locale;
            if (locale.getLanguage().endsWith("en") && !TextUtils.isEmpty(enName)) {
                return enName;
            }
        } catch (Exception e) {

        }

        return name;
    }

    /**
     * Declared after the constructors but initialised before any constructor body runs, so the
     * constructor's assignment wins.
     */
    public boolean isHtml = false;

    /**
     * Null or empty input returns null without throwing. Otherwise every key read with get must
     * exist, or a JSONException aborts the whole parse.
     */
    public static SokuDetailInfo parse(String jsonStr) throws JSONException {
        if (!TextUtils.isEmpty(jsonStr)) {
            SokuDetailInfo detailInfo = null;
            List playAddress = new ArrayList();
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject sokuAlbum = jsonObject.getJSONObject("sokuAlbum");
            JSONArray address = sokuAlbum.getJSONArray("playAddress");
            for (int i = 0; i < address.length(); i++) {
                SokuPlayAddressEntity playAddressEntity = new SokuPlayAddressEntity();
                JSONObject addressJson = address.getJSONObject(i);
                SourceSiteEntity source = new SourceSiteEntity();
                playAddressEntity.setTotal(addressJson.getString("total"));
                ArrayList playUrls = json2UrlEntities(new ArrayList(),
                        addressJson.getJSONArray("playUrls"));
                // Inserting each entry at index 0 reverses the order. For example, play URLs in
                // order 1, 2, 3 become 3, 2, 1. Only the play URLs are reversed; the extra and
                // trailer lists keep the JSON order.
                ArrayList fixPlayUrls = new ArrayList();
                if (playUrls != null) {
                    for (SokuPlayUrlEntity playUrl : (ArrayList<SokuPlayUrlEntity>) playUrls) {
                        fixPlayUrls.add(0, playUrl);
                    }
                }
                playAddressEntity.setPlayUrls(fixPlayUrls);
                playAddressEntity.setExtraUrls(json2UrlEntities(new ArrayList(),
                        addressJson.getJSONArray("extraUrls")));
                JSONArray trailarr = addressJson.getJSONArray("trailerUrls");
                playAddressEntity.setTrailerUrls(json2UrlEntities(new ArrayList(),
                        trailarr));
                // The counts are taken from the built lists after they are set, so they always
                // match the list sizes.
                source.playCount = playAddressEntity.getPlayUrls().size();
                source.extraCount = playAddressEntity.getExtraUrls().size();
                source.trailCount = playAddressEntity.getTrailerUrls().size();
                source.sourceSite = addressJson.getString("sourceSite");
                source.supportpf = addressJson.getString("supportpf");
                playAddressEntity.setSourceSite(source);
                // Because i runs upward from 0, add(i, …) here behaves the same as appending.
                playAddress.add(i, playAddressEntity);
            }
            detailInfo = new SokuDetailInfo(false);
            // doSelfParse also builds playAddress, without the reversal. The assignment on the
            // next line must come after it, so the reversed lists replace that copy.
            doSelfParse(detailInfo, jsonObject);
            detailInfo.playAddress = playAddress;
            return detailInfo;
        } else
            return null;
    }

    /**
     * Appends one SokuPlayUrlEntity per element to the given list and returns that same list.
     * Html.fromHtml turns markup and entities in "name" into display text, and the StringBuffer
     * wrapping converts the resulting Spanned into a plain String. A missing key in any element
     * throws and stops the loop.
     */
    private static ArrayList json2UrlEntities(ArrayList playUrls, JSONArray arr) throws JSONException {

        for (int i = 0; i < arr.length(); i++) {
            JSONObject tempUrl = arr.getJSONObject(i);
            SokuPlayUrlEntity urlEntity = new SokuPlayUrlEntity();
            urlEntity.setName(new String(new StringBuffer(Html.fromHtml(tempUrl.getString("name")))));
            urlEntity.setOrder(tempUrl.getString("order"));
            urlEntity.setItemCode(tempUrl.getString("itemcode"));
            urlEntity.setUrl(tempUrl.getString("url"));
            urlEntity.setVideoType(tempUrl.getString("videoType"));
            playUrls.add(i, urlEntity);
        }
        return playUrls;
    }

    /**
     * Copies each array element as a string into arr, in order, and returns the list it was given.
     */
    private static ArrayList json2Array(ArrayList arr, JSONArray jsonArr) throws JSONException {
        for (int i = 0; i < jsonArr.length(); i++) {
            String item = jsonArr.getString(i);
            arr.add(i, item);
        }
        return arr;
    }

    /**
     * Also used for directors, so directors are stored as SokuActor objects built from full JSON
     * objects.
     */
    private static void parseActors(ArrayList arr, JSONArray jsonArr) throws JSONException {
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject actorJson = jsonArr.getJSONObject(i);
            SokuActor actor = new SokuActor(actorJson);
            arr.add(actor);
        }
    }

    /**
     * Same conversion as the loop in parse, but the play URLs keep their JSON order.
     */
    private static ArrayList json2AddressEntities(ArrayList address, JSONArray addressArr)
            throws JSONException {
        for (int i = 0; i < addressArr.length(); i++) {
            SokuPlayAddressEntity playAddressEntity = new SokuPlayAddressEntity();
            JSONObject addressJson = addressArr.getJSONObject(i);
            SourceSiteEntity source = new SourceSiteEntity();
            playAddressEntity.setTotal(addressJson.getString("total"));
            playAddressEntity.setPlayUrls(json2UrlEntities(new ArrayList(),
                    addressJson.getJSONArray("playUrls")));
            playAddressEntity.setExtraUrls(json2UrlEntities(new ArrayList(),
                    addressJson.getJSONArray("extraUrls")));
            JSONArray trailarr = addressJson.getJSONArray("trailerUrls");
            playAddressEntity.setTrailerUrls(json2UrlEntities(new ArrayList(), trailarr));
            source.playCount = playAddressEntity.getPlayUrls().size();
            source.extraCount = playAddressEntity.getExtraUrls().size();
            source.trailCount = playAddressEntity.getTrailerUrls().size();
            source.sourceSite = addressJson.getString("sourceSite");
            source.supportpf = addressJson.getString("supportpf");
            playAddressEntity.setSourceSite(source);
            address.add(i, playAddressEntity);
        }
        return address;
    }

    /**
     * Fills the scalar fields from the "sokuAlbum" object. Every key is required.
     */
    private static void doSelfParse(SokuDetailInfo sokuDetailInfo, JSONObject jsonObject)
            throws JSONException {
        JSONObject sokuAlbum = jsonObject.getJSONObject("sokuAlbum");
        sokuDetailInfo.name = sokuAlbum.getString("name");
        sokuDetailInfo.channel = sokuAlbum.getString("channel");
        sokuDetailInfo.desc = sokuAlbum.getString("desc");
        sokuDetailInfo.playtimes = sokuAlbum.getString("playtimes");
        sokuDetailInfo.picUrl = sokuAlbum.getString("picUrl");
        sokuDetailInfo.playlistCount = sokuAlbum.getString("playlistCount");
        sokuDetailInfo.albumId = sokuAlbum.getString("albumId");
        sokuDetailInfo.playUrl = sokuAlbum.getString("playUrl");
        sokuDetailInfo.area = sokuAlbum.getString("area");
        sokuDetailInfo.shortDesc = sokuAlbum.getString("shortDesc");
        sokuDetailInfo.categories = sokuAlbum.getString("categories");
        sokuDetailInfo.totalNum = sokuAlbum.getString("totalNum");
        sokuDetailInfo.commentCount = sokuAlbum.getString("commentCount");
        sokuDetailInfo.tvStation = sokuAlbum.getString("tvStation");
        sokuDetailInfo.thumbnail = sokuAlbum.getString("thumbnail");
        sokuDetailInfo.transitionUrl = sokuAlbum.getString("transitionUrl");
        sokuDetailInfo.released = sokuAlbum.getString("released");
        sokuDetailInfo.score = sokuAlbum.getString("score");
        sokuDetailInfo.sourceId = sokuAlbum.getString("sourceId");
        sokuDetailInfo.sourceType = sokuAlbum.getString("sourceType");
        // This parse throws NumberFormatException, not JSONException, when the string is not an
        // integer. For example, "1" gives true, while "0" or "2" gives false.
        int needMoney = Integer.parseInt(sokuAlbum.getString("needMoney"));
        if (needMoney == 1) {
            sokuDetailInfo.needMoney = true;
        } else {
            sokuDetailInfo.needMoney = false;
        }
        ArrayList actors = new ArrayList();
        parseActors(actors, sokuAlbum.getJSONArray("actors"));
        sokuDetailInfo.actors = actors;
        // Alias arrives as a JSON array here, while doHotParse reads it as one "/"-separated
        // string.
        sokuDetailInfo.alias = json2Array(new ArrayList(), sokuAlbum.getJSONArray("alias"));
        ArrayList directors = new ArrayList();
        parseActors(directors, sokuAlbum.getJSONArray("directors"));
        sokuDetailInfo.directors = directors;
        sokuDetailInfo.playAddress = json2AddressEntities(new ArrayList(),
                sokuAlbum.getJSONArray("playAddress"));
    }

    /**
     * json数据解析
     * @param detailInfo
     * @param jsonObject
     * @throws JSONException
     */
    public static void doHotParse(SokuDetailInfo detailInfo, JSONObject jsonObject)
            throws JSONException {
        detailInfo.albumId = jsonObject.optString("_id");
        detailInfo.name = jsonObject.optString("title");
        detailInfo.picUrl = jsonObject.optString("thumb");
        detailInfo.serialized = jsonObject.optString("serialized");
        detailInfo.updateTip = jsonObject.optString("updateTip");
        detailInfo.released = jsonObject.optString("released");
        detailInfo.area = jsonObject.optString("area");
        detailInfo.categories = jsonObject.optString("category");
        detailInfo.desc = jsonObject.optString("desc");
        detailInfo.shortDesc = jsonObject.optString("simpleDesc");
        // score and rating both come from the single "rating" key, so they always hold the same
        // value after this method.
        detailInfo.score = jsonObject.optString("rating");
        detailInfo.playtimes = jsonObject.optString("playCount");
        detailInfo.sourceType = jsonObject.optString("sourceType");
        JSONArray jsonActors = jsonObject.optJSONArray("actor");
        detailInfo.rating = jsonObject.optString("rating");
        detailInfo.enName = jsonObject.optString("enName");
        String alias = jsonObject.optString("alias");

        detailInfo.tvStation = jsonObject.optString("tvStation");

        // Alias is reset to a new list on every call, even when the key is absent. Splitting on
        // "/" and skipping empty parts turns "A//B/" into [A, B].
        detailInfo.alias = new ArrayList<String>();
        if (alias != null && alias.length() > 0) {
            String[] arr = alias.split("/");
            for (String s : arr) {
                if (!TextUtils.isEmpty(s)) {
                    detailInfo.alias.add(s);
                }
            }
        }
        // optInt gives 0 when a count is missing or not numeric.
        detailInfo.like = jsonObject.optInt("upCount");
        detailInfo.disLike = jsonObject.optInt("downCount");

        // Actors arrive as plain name strings, so each SokuActor gets only its name set. getString
        // throws if an element is JSON null.
        detailInfo.actors = new ArrayList();
        if (jsonActors != null && jsonActors.length() > 0) {
            for (int i = 0; i < jsonActors.length(); i++) {
                String actor = jsonActors.getString(i);
                SokuActor sokuActor = new SokuActor();
                sokuActor.name = actor;
                detailInfo.actors.add(sokuActor);
            }
        }

        detailInfo.directors = new ArrayList();
        // Only one director is read, as a single string. toJson joins several names with "/", but
        // that joined value comes back here as one director whose name contains the slashes.
        String director = jsonObject.optString("director");
        if (!TextUtils.isEmpty(director)) {
            SokuActor sokuActor = new SokuActor();
            sokuActor.name = director;
            detailInfo.directors.add(sokuActor);
        }

        // Always replaced with a new list. An absent or empty "playAddress" leaves it empty rather
        // than null.
        detailInfo.playAddress = new ArrayList();
        JSONArray jsonPlays = jsonObject.optJSONArray("playAddress");
        if (jsonPlays != null && jsonPlays.length() > 0) {
            for (int i = 0; i < jsonPlays.length(); i++) {
                SokuPlayAddressEntity entity = new SokuPlayAddressEntity();
                SourceSiteEntity source = new SourceSiteEntity();
                JSONObject json = jsonPlays.optJSONObject(i);
                // Only sourceSite is set on the source, so its counts stay 0 and supportpf stays
                // "".
                source.sourceSite = json.optString("sourceSite");
                entity.setSourceSite(source);
                entity.setTotal(json.optString("total"));

                JSONArray jsonPlayUrls = json.optJSONArray("playUrls");
                // Play URLs are set only when present and non-empty; otherwise the entity's list
                // stays null. Extra and trailer URLs are never set on this path, so they stay null
                // as well.
                if (jsonPlayUrls != null && jsonPlayUrls.length() > 0) {
                    ArrayList<SokuPlayUrlEntity> entities = new ArrayList<SokuPlayUrlEntity>();
                    for (int j = 0; j < jsonPlayUrls.length(); j++) {
                        JSONObject jsonPlay = jsonPlayUrls.getJSONObject(j);
                        SokuPlayUrlEntity urlEntity = new SokuPlayUrlEntity();
                        urlEntity.setName(jsonPlay.optString("name"));
                        urlEntity.setOrder(jsonPlay.optString("order"));
                        urlEntity.setUrl(jsonPlay.optString("url"));
                        // optInt gives 0, which equals SokuPlayUrlEntity.MARK_NORMAL, when "mark"
                        // is missing.
                        urlEntity.setMark(jsonPlay.optInt("mark"));
                        entities.add(urlEntity);
                    }
                    entity.setPlayUrls(entities);
                }
                detailInfo.playAddress.add(entity);
            }
        }
    }

    /**
     * Writes the keys that doHotParse reads. The name field is written directly, not the
     * locale-dependent getName. Fields such as serialized, enName, alias, tvStation, the up/down
     * counts and playAddress are not written, so they are lost on a round trip.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", albumId);
            json.put("title", name);
            json.put("thumb", picUrl);
            json.put("updateTip", updateTip);
            json.put("released", released);
            json.put("area", area);
            json.put("category", categories);
            json.put("desc", desc);
            json.put("simpleDesc", shortDesc);
            json.put("rating", score);
            json.put("rating", score);
            json.put("playCount", playtimes);
            json.put("sourceType", sourceType);
            // Null actors or directors leave their keys out entirely, which doHotParse then reads
            // as empty.
            if (actors != null) {
                JSONArray actorArr = new JSONArray();
                for (SokuActor actor : actors) {
                    actorArr.put(actor.name);
                }
                json.put("actor", actorArr);
            }
            if (directors != null) {
                ArrayList<String> directorNames = new ArrayList<String>();
                for (SokuActor actor : (ArrayList<SokuActor>)directors) {
                    directorNames.add(actor.name);
                }
                // doHotParse reads a single director string, so several names are joined by "/".
                json.put("director", TextUtils.join("/", directorNames));
            }
        } catch (JSONException e) {
            // On a failed put, the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }
}
