package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which no package registry here serves: with keeps the kits it is given
 * and starts no reporting.
 */
public class Fabric {

    private static Object[] kits = new Object[0];

    public static void with(Context context, Object... kits) {
        Fabric.kits = kits;
    }
}
