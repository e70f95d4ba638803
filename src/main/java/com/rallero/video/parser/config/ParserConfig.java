package com.rallero.video.parser.config;

import android.content.Context;

/**
 * Settings the parsers share. context is the app's context, for locale-dependent names.
 */
public class ParserConfig {
    public static Context context;
}
