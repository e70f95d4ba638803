package com.meldevik.log;

/**
 * Enumeration representing the level of logging that should occur.<br>
 *
 */

public enum LogLevel {
    /**
     * There are only two levels: log everything or log nothing.
     */
    FULL, NONE
}
