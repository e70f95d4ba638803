/*
 * Holds a global debug switch that DmLog reads on every call.
 */
package com.meldevik.log;

/**
 *  全局定义
 */
public class DmGlobalDefinitions {
    public static boolean DEBUG_MODE = false;
}
