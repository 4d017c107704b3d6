/*
 * Drives WidgetService end to end against the local game server through TestHost, with one widget
 * of each size placed by WidgetsPlaced: ids[0] regular, ids[1] small, ids[2] tiny. Each test
 * registers a hunter with newHunter, activates it, starts the service and then polls the rendered
 * text with waitUntil, because the server's reply arrives after startService returns. Alarms are
 * read and fired through Robolectric's ShadowAlarmManager, and reminders are read back by
 * notification id.
 */
package com.melvoto.android.mousehunt.widget;

import static com.melvoto.android.mousehunt.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest extends WidgetsPlaced {

    private ShadowAlarmManager alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class));
    }

    @Test
    public void refreshShowsTheLastHuntWithTheMouseThumbnailOnEverySize() throws Exception {
        // With 7 bait, the server's hunt picks OUTCOMES[7 % 7] = catchsuccess and MICE[7 % 5] =
        // White, worth 100*3 points and 25*3 gold.
        activate(newHunter(7, 5), false, false);
        startService(null, null);
        waitUntil(() -> "Caught a White! +300 Points, +75 Gold".equals(text(ids[0])) && "Caught!".equals(text(ids[1])));
        waitUntil(() -> thumbnailWidth(ids[0]) == 482 && thumbnailWidth(ids[1]) == 241 && thumbnailWidth(ids[2]) == 100);
        // While a result shows, a tap on the tiny widget asks for a refresh and does not sound the
        // horn.
        assertEquals("PLEASE_REFRESH", tap(ids[2]).getStringExtra("command"));
    }

    @Test
    public void readyHornTapsToHornOnEverySize() throws Exception {
        // A hunter who has never hunted gets an empty last_activity and a zero wait, so every size
        // shows the ready horn.
        activate(newHunter(5, -1), false, false);
        startService(null, null);
        for (int id : ids) {
            waitUntil(() -> !spinning(id));
            assertEquals(WidgetService.ACTION_HORN, tap(id).getAction());
        }
    }

    @Test
    public void countdownTicksEachSecondOnEverySize() throws Exception {
        // The last horn was 100 s ago, which leaves 900 - 100 = 800 s, shown as 13:20.
        activate(newHunter(5, 100), false, false);
        startService(null, null);
        waitUntil(() -> text(ids[2]) != null);
        String first = text(ids[0]);
        assertTrue(first, first.matches("1[34]:\\d\\d"));
        assertEquals(first, text(ids[1]));
        assertEquals(first, text(ids[2]));
        // Real time must pass a second boundary before the looper is advanced one second to run
        // the next tick. Equal-length mm:ss strings then compare lower as the count falls.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(text(ids[0]).compareTo(first) < 0);
    }

    @Test
    public void eachFailureShowsItsMessage() throws Exception {
        // No login is stored yet, so both sizes ask to be activated, and the tiny one uses shorter
        // text.
        startService(null, null);
        assertEquals("(tap here to activate)", text(ids[0]));
        assertEquals("(tap to activate)", text(ids[2]));

        // The server answers an unknown token with HTTP 400 and error code 1, which the widget
        // shows as (err #1).
        activate("unknown", false, false);
        newHunter(1, -1);
        startService(null, null);
        waitUntil(() -> "(err #1)".equals(text(ids[0])) && "(err #1)".equals(text(ids[2])));

        // With the server stopped, the tiny widget reads (tap here), while the regular one keeps
        // its activate text.
        stopServer();
        startService(null, null);
        waitUntil(() -> "(tap here)".equals(text(ids[2])));
        assertEquals("(tap here to activate)", text(ids[0]));
        HttpServer unavailable = serverUnavailable();
        startService(null, null);
        waitUntil(() -> "(network error. tap to retry)".equals(text(ids[0])) && "(tap to retry)".equals(text(ids[2])));
        unavailable.stop(0);
        newHunter(1, -1);

        // With no active network, the message is rendered before startService returns, so no
        // polling is needed; the tap then carries no action.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startService(null, null);
        assertEquals("(no network. tap to retry)", text(ids[0]));
        assertEquals("(no network)", text(ids[1]));
        assertNull(tap(ids[0]).getAction());
    }

    @Test
    public void hornShowsTheResultSchedulesTheRemindersThenRunsOutOfBait() throws Exception {
        // With 1 bait, the horn picks OUTCOMES[1] = catchsuccessloot and MICE[1] = Eel (200
        // points, 50 gold, loot), which leaves 0 bait.
        activate(newHunter(1, -1), true, true);
        long now = System.currentTimeMillis() / 1000;
        startService(WidgetService.ACTION_HORN, null);
        waitUntil(() -> "Caught an Eel! +200 Points, +50 Gold +Loot".equals(text(ids[0])));

        List<Long> inSecs = new ArrayList<Long>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            inSecs.add(alarm.getTriggerAtMs() / 1000 - now);
        }
        inSecs.sort(null);
        // The three reminders match the server's reply: the next horn in 900 s, the linked-turn
        // timeout in 3600 s, and the passive-turn timeout in 86400 s, each within 2 s.
        assertEquals(3, inSecs.size());
        assertTrue(inSecs.toString(), Math.abs(inSecs.get(0) - 900) <= 2);
        assertTrue(inSecs.toString(), Math.abs(inSecs.get(1) - 3600) <= 2);
        assertTrue(inSecs.toString(), Math.abs(inSecs.get(2) - 86400) <= 2);

        // The earliest alarm is the 900 s horn reminder, and firing it posts notification 1.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals("Your horn is ready!", notificationText(1));

        settle();
        // Bait is now 0, so the turn fails and bait_id comes back null, which every size shows as
        // out of bait.
        startService(WidgetService.ACTION_HORN, null);
        waitUntil(() -> "Out of bait!".equals(text(ids[0])) && "Out of bait!".equals(text(ids[1])));
    }

    @Test
    public void idleSpinsEveryWidgetAndCancelsTheReminders() throws Exception {
        // With 5 bait, the horn picks OUTCOMES[5] = attractionfailurestale, an attraction outcome
        // with no mouse.
        activate(newHunter(5, -1), true, true);
        startService(WidgetService.ACTION_HORN, null);
        waitUntil(() -> "My bait failed to attract a mouse to my trap!".equals(text(ids[0])) && !spinning(ids[2]));
        assertEquals(3, alarms().getScheduledAlarms().size());

        // After the idle action every widget spins, and firing any alarms still held posts none of
        // the reminder notifications 1, 2 or 11.
        startService(WidgetService.ACTION_IDLE, null);
        for (int id : ids) {
            assertTrue(spinning(id));
        }
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        ShadowLooper.idleMainLooper();
        assertNull(notificationText(1));
        assertNull(notificationText(2));
        assertNull(notificationText(11));
    }
}
