package com.rallero.video.parser.core;

import java.util.List;

/**
 * One parsed stream of a video: its segment URLs, in play order, with language and title.
 */
public class SegmentInfo {
    public int langId;

    public String title;

    public List<String> urls;
}
