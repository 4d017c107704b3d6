/*
 * Drives the home-screen widgets. The constructor gathers the widget ids of the three provider
 * sizes and hands them to WidgetView, and the action methods then fetch or advance the user's trap
 * state through RESTClient. A successful response becomes a WidgetStateObject, which is saved as
 * JSON in the widget_pref preferences and passed to WidgetView.configure; actionHorn also
 * schedules local notifications from its timestamps. Refreshes are chained through WorkManager:
 * each WidgetWorker run broadcasts ACTION_AUTO_UPDATE, and update enqueues a one-second delayed
 * run while WidgetView reports a delay. Both kinds of request share one unique work name with
 * REPLACE, so at most one refresh is pending.
 */
package com.melvoto.android.mousehunt.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import de.appplant.cordova.plugin.localnotification.TriggerReceiver;
import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Options;
import de.appplant.cordova.plugin.notification.Request;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetController {

    public static final String ACTION_HORN = "horn";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_AUTO_UPDATE = "autoupdate";
    public static final String ACTION_SEED = "rollcall";
    /**
     * Comma-separated field list appended after the endpoint path in both API calls.
     */
    private static final String API_CALL_FIELDS = "trap,next_activeturn_seconds,passiveturn_timeout_timestamp,linkedturn_timeout_timestamp,is_linked_turn_allowed,environment_id,location_stats";

    /**
     * Fixed notification ids: each schedule first cancels the same id, so there is at most one
     * pending notification of each kind.
     */
    private static final int N_HORN_READY = 1;
    private static final int N_TRAP_INACTIVE = 2;
    private static final int N_TRAP_LINKED = 11;

    Context context;

    public WidgetController(Context context) {
        this.context = context;
        // prepare the individual views
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName normalComponentName = new ComponentName(context, MouseHuntWidgetProvider.class);
        int[] normalIds = appWidgetManager.getAppWidgetIds(normalComponentName);
        ComponentName smallComponentName = new ComponentName(context, MouseHuntWidgetProviderSmall.class);
        int[] smallIds = appWidgetManager.getAppWidgetIds(smallComponentName);
        ComponentName tinyComponentName = new ComponentName(context, MouseHuntWidgetProviderTiny.class);
        int[] tinyIds = appWidgetManager.getAppWidgetIds(tinyComponentName);
        // prepare runs on every construction, with the widget ids current at that moment.
        WidgetView.prepare(context,appWidgetManager,normalIds,smallIds,tinyIds);
    }

    public void startWidget() {
        actionUpdate();
    }

    public void update() {
        // Renders first; then, while getDelaySecs is anything but -1, it enqueues a refresh one
        // second out, so the view repaints about once a second until the delay clears.
        WidgetView.render();
        // schedule another refresh while a delay is pending
        if (WidgetView.getDelaySecs() != -1) {
           makeDelayedWorkRequestToUpdateWidget();
        }
    }

    private void actionUpdate() {
        // Checked before the user state is loaded, so an offline device shows the no-network view
        // without reading storage.
        if (!isConnected()) { // check network availability
            WidgetView.showNoNetwork();
            return;
        }
        final UserStateHandler ush = UserStateHandler.getInstance(context);
        if (!ush.isConfigured()) {
            // Connectivity was confirmed just above, so this normally takes the kickOut branch;
            // the recheck matters only if the network dropped in between.
            if (isConnected()) {
                WidgetView.kickOut();
            } else {
                WidgetView.showNoNetwork();
            }
            return;
        }
        WidgetView.spinYourWheels();
        // fetch the current trap state
        RESTClient.post(ush, "get/user/me/" + API_CALL_FIELDS, new RESTClient.Callback() {
            @Override
            public void success(Object out) {
                try {
                    JSONObject jsonObject = new JSONObject((String) out);
                    WidgetStateObject wso = new WidgetStateObject(jsonObject);
                    configureViewWithWidgetStateObject(wso);
                    // State 3 with fewer than 890 seconds left enqueues an immediate worker run
                    // instead of rendering now; any other case renders, and schedules the
                    // one-second refresh if a delay is pending. For example, state 3 with 600
                    // seconds left takes the first branch, and 900 seconds takes the second.
                    if (wso.state == WidgetStateObject.HORN_COUNTDOWN_OR_RESULT && wso.getSecsUntilNextHorn() < 890) {
                        makeWorkRequestToUpdateWidget();
                    } else {
                        update();
                    }
                } catch (JSONException je) {
                    // Response text that cannot be parsed is handled like a signed-out user.
                    WidgetView.kickOut();
                }
            }

            @Override
            public void error(int cause) {
                // Offline at error time shows the no-network view; otherwise the task's cause code
                // is shown. This callback runs on RESTClient's background thread, so these
                // WidgetView calls happen off the main thread.
                if (isConnected()) {
                    WidgetView.showNetworkError(cause);
                } else {
                    WidgetView.showNoNetwork();
                }
            }
        });
    }

    public void actionHorn(Context context) {
        if (!isConnected()) {
            WidgetView.showNoNetwork();
            return;
        }
        // Unlike actionUpdate, the spinner is shown before the configuration check.
        WidgetView.spinYourWheels();
        final UserStateHandler ush = UserStateHandler.getInstance(context);
        if (!ush.isConfigured()) {
            if (isConnected()) {
                WidgetView.kickOut();
            } else {
                WidgetView.showNoNetwork();
            }
            return;
        }
        RESTClient.post(ush, "action/turn/me/" + API_CALL_FIELDS, new RESTClient.Callback() {
            @Override
            public void success(Object out) {
                try {
                    JSONObject jsonObject = new JSONObject((String) out);
                    WidgetStateObject wso = new WidgetStateObject(jsonObject);
                    // Notifications are scheduled from the freshly returned timestamps before the
                    // view is configured; only a horn response reschedules them, not a plain
                    // refresh.
                    setNotifications(context, wso);
                    configureViewWithWidgetStateObject(wso);
                    // A horn always enqueues an immediate refresh, whatever the returned state.
                    makeWorkRequestToUpdateWidget();
                } catch (JSONException je) {
                    WidgetView.kickOut();
                }
            }

            @Override
            public void error(int cause) {
                if (isConnected()) {
                    WidgetView.showNetworkError(cause);
                } else {
                    WidgetView.showNoNetwork();
                }
            }
        });
    }

    /**
     * Replaces the cached state JSON and blanks the three thumbnail entries on every call; commit
     * makes the write finish before WidgetView.configure runs.
     */
    private void configureViewWithWidgetStateObject(WidgetStateObject wso) {
        Gson gson = new Gson();
        String json = gson.toJson(wso);
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("json_data", json);
        editor.putString("thumbnail_bitmap", "");
        editor.putString("thumbnail_bitmap_small", "");
        editor.putString("thumbnail_bitmap_tiny", "");
        editor.commit();
        // now configure the view
        WidgetView.configure(wso);
    }

    public void setNotifications(Context context, WidgetStateObject wso) {

        UserStateHandler ush = UserStateHandler.getInstance(context);

        if (ush.notificationsEnabled) {
            // Timestamps are seconds since the epoch, and the trigger's at value is set in
            // milliseconds, hence the multiplication by 1000. A time already past schedules
            // nothing and leaves any earlier notification with this id in place.
            if (isAfterNow(wso.nextActiveTurnInSecsFromEPOCH)) { // horn not ready yet
                try {
                    JSONObject options = new JSONObject();
                    JSONObject trigger = new JSONObject();
                    trigger.put("at", wso.nextActiveTurnInSecsFromEPOCH * 1000L);
                    options.put("trigger", trigger);
                    options.put("id", N_HORN_READY);
                    options.put("title", "MouseHunt");
                    options.put("text", "Your horn is ready!");
                    options.put("progressBar", new JSONObject());
                    JSONObject data = new JSONObject();
                    data.put("category", "HornNotification");
                    data.put("post_param", ush.postParamsString);
                    options.put("data", data.toString());

                    Options notificationOptions = new Options(options);
                    Request request = new Request(notificationOptions);

                    Manager notificationManager = Manager.getInstance(context);

                    notificationManager.cancel(N_HORN_READY);
                    notificationManager.schedule(request, TriggerReceiver.class);
                } catch (JSONException je) {
                    // do nothing
                }
            }
        }
        // Both the inactive-trap and the linked-trap reminders depend on the
        // inactive-notifications setting.
        if (ush.inactiveNotificationsEnabled) {

            // inactive trap time
            if (isAfterNow(wso.passiveTurnTimeoutTimestamp)) {
                try {
                    JSONObject options = new JSONObject();
                    JSONObject trigger = new JSONObject();
                    trigger.put("at", wso.passiveTurnTimeoutTimestamp * 1000L);

                    options.put("trigger", trigger);
                    options.put("id", N_TRAP_INACTIVE);
                    options.put("title", "MouseHunt");
                    options.put("text", "Your trap has gone inactive!");
                    options.put("progressBar", new JSONObject());

                    Options notificationOptions = new Options(options);
                    Request request = new Request(notificationOptions);
                    Manager notificationManager = Manager.getInstance(context);
                    notificationManager.cancel(N_TRAP_INACTIVE);
                    notificationManager.schedule(request, TriggerReceiver.class);
                } catch (JSONException je) {
                    // do nothing
                }
            }

            // linked trap timeout time
            // this notification is only served when linked turns are allowed
            if (isAfterNow(wso.linkedTurnTimeoutTimestamp)) {

                // Both conditions must hold: the linked timeout lies in the future and
                // isLinkedTurnAllowed equals 1.
                if (wso.isLinkedTurnAllowed == 1) {
                    try {
                        JSONObject options = new JSONObject();
                        JSONObject trigger = new JSONObject();
                        trigger.put("at", wso.linkedTurnTimeoutTimestamp * 1000L);

                        options.put("trigger", trigger);
                        options.put("id", N_TRAP_LINKED);
                        options.put("title", "MouseHunt");
                        options.put("text", "Friends can no longer take you on hunts!");
                        options.put("progressBar", new JSONObject());

                        Options notificationOptions = new Options(options);
                        Request request = new Request(notificationOptions);
                        Manager notificationManager = Manager.getInstance(context);
                        notificationManager.cancel(N_TRAP_LINKED);
                        notificationManager.schedule(request, TriggerReceiver.class);
                    } catch (JSONException je) {
                        // do nothing
                    }
                }
            }

        }
    }

    public void makeWorkRequestToUpdateWidget() {
        // Runs WidgetWorker as soon as WorkManager allows; the shared unique name with REPLACE
        // cancels any pending delayed refresh.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WidgetWorker.class).addTag("WIDGET_WORKER_TAG").build();
        WorkManager.getInstance(context).enqueueUniqueWork("HORN_COUNTDOWN_UPDATER", ExistingWorkPolicy.REPLACE, request);
    }

    private void makeDelayedWorkRequestToUpdateWidget() {
        // Uses the same unique name as the immediate request, so a one-second tick and an
        // immediate refresh are never both queued; whichever is enqueued last wins.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WidgetWorker.class).addTag("WIDGET_WORKER_TAG").setInitialDelay(1, TimeUnit.SECONDS).build();
        WorkManager.getInstance(context).enqueueUniqueWork("HORN_COUNTDOWN_UPDATER", ExistingWorkPolicy.REPLACE, request);
    }

    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private boolean isAfterNow(long candSecs) {
        // Compares in milliseconds; a candSecs of 0 becomes 0 ms and is never after now, so zero
        // timestamps schedule nothing.
        return (candSecs * 1000 > System.currentTimeMillis());
    }

    protected static long currentTimeSecs() {
        // Integer division truncates, so 1,999 ms gives 1 second.
        return (System.currentTimeMillis() / 1000);
    }

}
