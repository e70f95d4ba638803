/*
 * Mutable box around a single public int field.
 */
package com.rallero.video.settings;

public final class ValueHolder {
    public int value;
}
