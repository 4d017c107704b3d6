/*
 * Tests HuntReceiver by broadcasting a hunt with a hunter's post_param and waiting for the result
 * in notification 1. The first test follows one hunt through its result notification, the widget
 * refresh it starts, the reminder alarm and the text shown once that alarm fires. The second
 * checks the text for each kind of server reply, including a token the server doesn't know and a
 * server that has stopped. Each expected text depends on how that hunter was set up on TestHost's
 * GameServer.
 */
package com.melvoto.android.mousehunt;

import static com.melvoto.android.mousehunt.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;

import com.melvoto.android.mousehunt.widget.WidgetService;

import de.appplant.cordova.plugin.notification.Manager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HuntReceiverTest {

    /**
     * Every hunt reuses notification 1, so waitUntil polls for up to 10 seconds until this call's
     * text has replaced the one before.
     */
    private static void hunt(String postParam, String expectedResult) throws InterruptedException {
        context().sendBroadcast(new Intent(context(), HuntReceiver.class).putExtra("post_param", postParam));
        waitUntil(() -> expectedResult.equals(notificationText(1)));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class));
    }

    @Test
    public void huntShowsTheResultRemindsOfTheNextHornAndRefreshesTheWidgets() throws Exception {
        String postParam = postParam(newHunter(7, -1));
        // Taken just before the hunt, so the alarm can be checked against it.
        long now = System.currentTimeMillis() / 1000;
        hunt(postParam, "Caught a White! +300 Points, +75 Gold!");
        assertEquals("ResultNotification",
                shadowOf(context().getSystemService(NotificationManager.class)).getNotification(1).getChannelId());
        // The refresh is only queued; the test checks which service it names.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WidgetService.class.getName(), refresh.getComponent().getClassName());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The reminder must fire 900 seconds after the hunt, give or take 2; with now at 1000 the
        // trigger must fall between 1898 and 1902.
        assertTrue(Math.abs(alarms().peekNextScheduledAlarm().getTriggerAtMs() / 1000 - now - 900) <= 2);
        JSONObject data = new JSONObject(Manager.getInstance(context()).getOptions(1).getDict().getString("data"));
        assertEquals(postParam, data.getString("post_param"));
        // The alarm is fired directly, and idling the main looper lets its handling replace
        // notification 1's text.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals("Your horn is ready!", notificationText(1));
    }

    @Test
    public void eachReplyHasItsText() throws Exception {
        hunt(postParam(newHunter(1, -1)), "Out of bait!");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With no bait left, no reminder alarm is scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // "unknown" was never added to the server as a token.
        hunt(postParam("unknown"), "Failed to sound horn. Try again later");
        hunt(postParam(newHunter(8, -1)), "Caught a Grey! +400 Points, +100 Gold! +Loot");
        hunt(postParam(newHunter(2, -1)), "My bait failed to attract a mouse to my trap!");
        hunt(postParam(newHunter(6, -1)), "An Eel stole my bait without setting off my trap!");

        // Afterwards the port answers nothing, and the same failure text must appear as for the
        // unknown token.
        stopServer();
        hunt(postParam("unanswered"), "Failed to sound horn. Try again later");
    }
}
