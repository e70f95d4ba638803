/*
 * Serializable container for one source site's play data: the main play URLs, extra URLs and
 * trailer URLs, the SourceSiteEntity with their counts, and a total string. SokuDetailInfo creates
 * and fills it through the setters, and the getters return the stored list references directly.
 */
package com.rallero.video.parser.soku;

import java.io.Serializable;
import java.util.ArrayList;

public class SokuPlayAddressEntity implements Serializable{

    private static final long serialVersionUID = 3190524445335875371L;
    
    /**
     * Source-site display labels in Chinese plus a few Latin ones. Nothing in this class reads
     * them.
     */
    public static final String SOURCE_SITE_NONE = "无";
    public static final String SOURCE_SITE_YOUKU = "优酷";
    public static final String SOURCE_SITE_TUDOU = "土豆";
    public static final String SOURCE_SITE_QQ = "腾讯";
    public static final String SOURCE_SITE_QIYI = "爱奇艺";
    public static final String SOURCE_SITE_SOHU = "搜狐";
    public static final String SOURCE_SITE_LETV = "乐视";
    public static final String SOURCE_SITE_FENGXING = "风行";
    public static final String SOURCE_SITE_56 = "56";
    public static final String SOURCE_SITE_CNTV = "CNTV";
    public static final String SOURCE_SITE_M1905 = "电影网";
    public static final String SOURCE_SITE_JOY = "激动";
    public static final String SOURCE_SITE_LGF = "六间房";
    public static final String SOURCE_SITE_PPTV = "pptv";
    public static final String SOURCE_SITE_OTHER = "其他";
    public static final String SOURCE_SITE_SINA = "新浪";
    
    /**
     * The three URL lists stay null until a setter runs. doHotParse sets only playUrls, and only
     * when it is non-empty, so callers must handle null.
     */
    private ArrayList extraUrls = null;
    private ArrayList<SokuPlayUrlEntity> playUrls = null;
    private SourceSiteEntity sourceSite = null;
    /**
     * Starts as "" but takes whatever string the parser passes to setTotal.
     */
    private String total = "";
    private ArrayList trailerUrls = null;
    /**
     * Not assigned by any parser shown here, so it keeps the int default of 0 unless set
     * elsewhere.
     */
    public int weight;

    public ArrayList getExtraUrls() {
        return extraUrls;
    }

    /**
     * Returns the live list, so changes made by the caller affect this entity.
     */
    public ArrayList<SokuPlayUrlEntity> getPlayUrls() {
        return playUrls;
    }

    public SourceSiteEntity getSourceSite() {
        return sourceSite;
    }

    public String getTotal() {
        return total;
    }

    public ArrayList getTrailerUrls() {
        return trailerUrls;
    }

    public void setExtraUrls(ArrayList extraUrls) {
        this.extraUrls = extraUrls;
    }

    public void setPlayUrls(ArrayList<SokuPlayUrlEntity> playUrls) {
        this.playUrls = playUrls;
    }

    public void setSourceSite(SourceSiteEntity sourceSite) {
        this.sourceSite = sourceSite;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setTrailerUrls(ArrayList trailerUrls) {
        this.trailerUrls = trailerUrls;
    }
}
