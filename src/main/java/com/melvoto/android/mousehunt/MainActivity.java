/*
 * Hosts the Cordova web app and links it to the widget side. onCreate may move the task to the
 * back and forwards push extras before loading the start page. onResume and onNewIntent hand
 * command and payload extras to MHDataBridge, and onPause starts WidgetService. The static
 * hasFocus flag is true between onResume and onPause, and each onStart raises a stored start
 * counter.
 */
package com.melvoto.android.mousehunt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.adobe.phonegap.push.PushPlugin;
import com.melvoto.android.mousehunt.widget.WidgetService;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    public static Context ctx;
    public static boolean hasFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A launch flagged cdvStartInBackground still runs the full setup below; only the task is
        // moved behind other apps.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Extras that carry google.message_id are treated as a push message and handed to
        // PushPlugin before the page loads.
        if (extras != null && extras.getString("google.message_id", null) != null) {
            PushPlugin.sendExtras(extras);
        }
        loadUrl(launchUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        increaseBootupCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.hasFocus = true;
		handleIncoming(getIntent());
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIncoming(intent);
	}

	private void handleIncoming(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
        {
            // Either value may be null when the intent has other extras. Both are removed
            // afterwards, so a later onResume with the same intent does not add the same message
            // again.
            MHDataBridge.addMessage(extras.getString("command"), extras.getString("payload"));
			intent.removeExtra("command");
			intent.removeExtra("payload");
        }
	}

	@Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.hasFocus = false;

        // Launch foreground service for the widget
        Intent serviceIntent = new Intent(this, WidgetService.class);
        // From Android O on, a background start must go through startForegroundService, and
        // WidgetService.onCreate calls startForeground to meet that rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    private void increaseBootupCount() {
        // getPreferences is private to this activity, and commit writes synchronously. For
        // example, a stored 4 becomes 5 on disk before onStart returns.
        int i = getPreferences(MODE_PRIVATE).getInt("TOTAL_BOOTUPS", 0);
        i++;

        SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
        e.putInt("TOTAL_BOOTUPS", i);
        e.commit();
    }
}
