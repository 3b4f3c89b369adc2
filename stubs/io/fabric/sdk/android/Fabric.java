/*
 * Stand-in for Fabric (not served by any registry here): starting its kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Ignores the context and kits, unlike Fabric, which initializes each kit.
     */
    public static void with(Context context, Object... kits) {
    }
}
