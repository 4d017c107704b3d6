/*
 * Tests MainActivity's start and leave under Robolectric. A launch with cdvStartInBackground and a
 * push message id must load the bundled index page, move the task to the back, hand the extras to
 * PushPlugin.cachedExtras and count one bootup, then a second after stop, restart and resume.
 * Pausing must start WidgetService, which on create alone runs in the foreground with an ongoing
 * notification on the widget channel.
 */
package com.melvoto.android.mousehunt;

import static com.melvoto.android.mousehunt.TestHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import com.adobe.phonegap.push.PushPlugin;
import com.melvoto.android.mousehunt.widget.WidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageInTheBackgroundHandsOnPushExtrasAndCountsBootups() {
        Intent launch = new Intent(context(), MainActivity.class)
                .putExtra("cdvStartInBackground", true)
                .putExtra("google.message_id", "m1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals("m1", PushPlugin.cachedExtras.getString("google.message_id"));
        // The count lives in the activity's own preferences, read as 0 when absent.
        assertEquals(1, activity.getPreferences(0).getInt("TOTAL_BOOTUPS", 0));
        controller.pause().stop().restart().resume();
        assertEquals(2, activity.getPreferences(0).getInt("TOTAL_BOOTUPS", 0));
    }

    @Test
    public void leavingTheAppRunsTheWidgetServiceInTheForeground() {
        Robolectric.buildActivity(MainActivity.class).setup().pause();

        // Robolectric queues this start instead of running it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
        // Only create runs, with no start command, so the foreground notification checked below
        // must come from creation.
        WidgetService service = Robolectric.buildService(WidgetService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.melvoto.android.mousehunt.widget", notification.getChannelId());
        // A nonzero masked value means the notification is ongoing.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }
}
