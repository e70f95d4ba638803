/*
 * Per-source summary: the site label, the supportpf string, and counts of play, extra and trailer
 * URLs. SokuDetailInfo fills the counts from list sizes; the Parcel constructor reads the fields
 * back in a fixed order.
 */
package com.rallero.video.parser.soku;

import android.os.Parcel;

import java.io.Serializable;

public class SourceSiteEntity implements Serializable {

    private static final long serialVersionUID = -2532207826541903371L;
    
    /**
     * In SokuDetailInfo.parse, these three counts are taken from the sizes of the built URL lists.
     */
    public int playCount;
    public int extraCount;
    public int trailCount;
    public String sourceSite = "";
    public String supportpf = "";
    public int latest;
    /**
     * Reads two strings and then four ints. Whatever writes the Parcel must use the same order, or
     * the values end up in the wrong fields.
     */
    public SourceSiteEntity(Parcel in) {
        sourceSite = in.readString();
        supportpf = in.readString();
        playCount = in.readInt();
        extraCount = in.readInt();
        trailCount = in.readInt();
        latest = in.readInt();
    }
    public SourceSiteEntity() {
    }

    public int describeContents() {
        return 0;
    }
}
