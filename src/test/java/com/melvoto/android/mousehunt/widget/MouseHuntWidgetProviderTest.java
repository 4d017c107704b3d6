/*
 * Tests MouseHuntWidgetProvider together with WidgetController, using the widget ids from
 * WidgetsPlaced. It covers the pending work kept for placed widgets and the activation prompts,
 * the countdown worker's ticks, rendering without the worker when at least 890 seconds are left,
 * and the refresh and horn broadcasts. Where the main looper is kept still, no broadcast can reach
 * the provider, which separates what the controller renders from what the worker renders.
 */
package com.melvoto.android.mousehunt.widget;

import static com.melvoto.android.mousehunt.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MouseHuntWidgetProviderTest extends WidgetsPlaced {

    /**
     * The explicit component sends the broadcast to MouseHuntWidgetProvider alone, whose onReceive
     * chooses the WidgetController method by action.
     */
    private static void broadcast(String action) {
        context().sendBroadcast(new Intent(context(), MouseHuntWidgetProvider.class).setAction(action));
    }

    @Test
    public void placedWidgetsKeepOnePendingRequestAndTheWorkerTicksTheCountdown() throws Exception {
        // Placing another set still leaves exactly one unfinished request under
        // ALWAYS_PENDING_WORK.
        placeWidgets();
        assertEquals(1, unfinishedWork("ALWAYS_PENDING_WORK"));
        assertEquals("(tap here to activate)", text(ids[0]));
        assertEquals("(tap to activate)", text(ids[1]));
        assertEquals("(tap to activate)", text(ids[2]));

        activate(newHunter(5, 100), false, false);
        new WidgetController(context()).startWidget();
        // the main looper stays still until the controller has queued the worker
        WorkManager workManager = WorkManager.getInstance(context());
        // Polls for at most 500 rounds of 10 ms, 5 seconds in all, without idling the main looper,
        // until the countdown worker is queued.
        for (int i = 0; i < 500 && workManager.getWorkInfosForUniqueWork("HORN_COUNTDOWN_UPDATER").get().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue("only the worker's broadcast renders under 890 seconds", spinning(ids[0]));
        waitUntil(() -> text(ids[2]) != null);
        String first = text(ids[0]);
        // The first countdown must read 13 or 14 minutes with two-digit seconds.
        assertTrue(first, first.matches("1[34]:\\d\\d"));
        waitUntil(() -> unfinishedWork("HORN_COUNTDOWN_UPDATER") == 1);

        // One real second plus one second of main looper time let the worker's next tick arrive.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The compare is textual, which orders times while both keep the "mm:ss" width, as "13:19"
        // before "13:20".
        waitUntil(() -> text(ids[0]).compareTo(first) < 0);
        assertEquals(1, unfinishedWork("HORN_COUNTDOWN_UPDATER"));
    }

    @Test
    public void withAtLeast890SecondsLeftTheControllerRendersWithoutTheWorker() throws Exception {
        activate(newHunter(7, 5), false, false);
        new WidgetController(context()).startWidget();
        // the main looper stays still, so no worker broadcast can reach the provider
        for (int i = 0; i < 500 && text(ids[0]) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("Caught a White! +300 Points, +75 Gold", text(ids[0]));
    }

    @Test
    public void refreshAndHornBroadcastsRunThroughTheController() throws Exception {
        activate(newHunter(1, -1), true, false);
        broadcast(WidgetController.ACTION_REFRESH);
        // After a refresh this hunter's widget ends with neither spinner nor text, and its tap
        // must start the horn action.
        waitUntil(() -> !spinning(ids[0]) && text(ids[0]) == null);
        assertEquals(WidgetService.ACTION_HORN, tap(ids[0]).getAction());

        broadcast(WidgetController.ACTION_HORN);
        waitUntil(() -> "Caught an Eel! +200 Points, +50 Gold +Loot".equals(text(ids[0])));
        // The horn leaves exactly one alarm scheduled.
        assertEquals(1, shadowOf(context().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
