/*
 * Stand-in for the push plugin (com.adobe.phonegap.push.PushPlugin): its Firebase push service is
 * not served. It keeps the extras of the push message that started the app, as the plugin does
 * until the web game asks for them.
 */
package com.adobe.phonegap.push;

import android.os.Bundle;

public class PushPlugin {

    /** Extras of the last push message, kept for the web game. */
    public static Bundle cachedExtras;

    public static void sendExtras(Bundle extras) {
        if (extras != null) {
            cachedExtras = extras;
        }
    }
}
