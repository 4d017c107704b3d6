/*
 * Keeps the home-screen widgets updated and drives their network actions. Each start command
 * gathers the widget ids and hands them to WidgetView. It then idles, sounds the horn, stores new
 * user settings from a rollcall payload, or fetches the current state. Fetched state goes to
 * WidgetView and starts a timer loop in which update renders and then reschedules itself after
 * WidgetView's delay. After a horn, setNotifications schedules local notifications through the
 * notification plugin.
 */
package com.melvoto.android.mousehunt.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.melvoto.android.mousehunt.R;

import de.appplant.cordova.plugin.localnotification.TriggerReceiver;
import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Options;
import de.appplant.cordova.plugin.notification.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetService extends Service {


    // ===========================================================
    // Constants
    // ===========================================================

    public static final String ACTION_IDLE   = "idle";
    public static final String ACTION_HORN   = "horn";
    public static final String ACTION_ROLLCALL = "rollcall";
    /**
     * Same string as ACTION_ROLLCALL, so rollcall intents take the seed branch in onStartCommand.
     */
    public static final String ACTION_SEED   = ACTION_ROLLCALL;
    /**
     * Appended to the API path in both actionUpdate and actionHorn.
     */
    private static final String API_CALL_FIELDS = "trap,next_activeturn_seconds,passiveturn_timeout_timestamp,linkedturn_timeout_timestamp,is_linked_turn_allowed,environment_id,location_stats";


    // ===========================================================
    // Fields
    // ===========================================================

    private Handler handler = new Handler();
    /**
     * Tied to the one handler, so update can cancel a pending run before posting a new one. This
     * keeps at most one timer pending.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            WidgetService.this.update();
        }
    };


    // ===========================================================
    // Notifications
    // ===========================================================
	private static final int N_HORN_READY = 1;
	private static final int N_TRAP_INACTIVE = 2;
	private static final int N_TRAP_LINKED = 11;


	// ===========================================================
	// Life Cycle
	// ===========================================================


    @Override
    public void onCreate() {
        super.onCreate();
        // Before O, no channel or foreground notification is set up, and the service runs as a
        // plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id="com.melvoto.android.mousehunt.widget";

            NotificationChannel channel = new NotificationChannel(channel_id,
                    "MouseHunt Widget Service", NotificationManager.IMPORTANCE_NONE);
            channel.setDescription(
                    "This notification lets you know that the MouseHunt Widget is running " +
                    "in the foreground to allow hunting without the app being active. " +
                    "You can safely turn off this notification if desired.");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, channel_id)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon_white)
                    .setContentTitle("MouseHunt Widget Running")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            // Entering the foreground here meets the platform rule for services started through
            // startForegroundService, as MainActivity.onPause does on O and later.
            startForeground(100, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the refresh loop so no render runs after the service is gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reacquire the current widget ids before updating them
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        // Ids are read fresh on each command, and all three sizes go to WidgetView.prepare before
        // any action uses it.
        int[] normalIDs = wm.getAppWidgetIds(new ComponentName(this, MouseHuntWidgetProvider.class));
        int[] smallIDs = wm.getAppWidgetIds(new ComponentName(this, MouseHuntWidgetProviderSmall.class));
		int[] tinyIDs = wm.getAppWidgetIds(new ComponentName(this, MouseHuntWidgetProviderTiny.class));
        WidgetView.prepare(this, wm, normalIDs, smallIDs, tinyIDs);

        // Make sure we actually have widgets to update
		if (normalIDs.length < 1 && smallIDs.length < 1 && tinyIDs.length < 1) {
            // With no widget of any size left, the service stops and asks not to be restarted.
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent, as after a START_STICKY restart, or an intent with no action falls
        // through to a plain refresh.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_IDLE)) {
                    // Idle shows the busy state and cancels all three notifications without making
                    // any request.
                    WidgetView.spinYourWheels();
                    cancelAllWidgetNotifications();
                    return START_STICKY;
                }
                else if (action.equals(ACTION_HORN)){
                    actionHorn();
                    return START_STICKY;
                }
                else if (action.equals(ACTION_SEED)) {
                    String rawJson = intent.getStringExtra("payload");
                    UserStateHandler ush = UserStateHandler.getInstance(this);
                    // Getting the same JSON that is already stored shows a warning toast, but
                    // processing continues.
                    if (ush.wasAlreadyConfiguredWith(rawJson)) {
                        Toast.makeText(this, "Widget activation may not work on some devices", Toast.LENGTH_LONG).show();
                    }
                    // Accepted settings are saved to the file. Rejected ones delete the file and
                    // the singleton and show the signed-out view.
                    if (ush.generateFromJSONString(rawJson)) {
                        ush.dumpToFile(this);
                    } else {
                        ush.invalidateAndDestroyInstance(this);
                        WidgetView.kickOut();
                    }
                    return START_STICKY;
                }
            }
        }

        // Every other action string also ends up here.
        actionUpdate();
        return START_STICKY;
    }

    public void update() {
        // Cancels any pending run first, so calls from both the timer and a network reply leave a
        // single schedule.
        handler.removeCallbacks(runnable);
        WidgetView.render();
        int delay = WidgetView.getDelaySecs();
        // -1 ends the loop; otherwise a delay of 30 schedules the next render 30000 ms later.
        if (delay != -1)
            handler.postDelayed(runnable, delay * 1000);
    }

    public void setNotifications(WidgetStateObject wso) {
            UserStateHandler ush = UserStateHandler.getInstance(this);
            // The horn notification depends on notificationsEnabled, while the inactive and linked
            // ones depend on inactiveNotificationsEnabled.
            if (ush.notificationsEnabled) {
                // Times in the state object are seconds since the epoch, and past times schedule
                // nothing. The plugin receives milliseconds, so 1000 s becomes 1000000 ms.
                if (isAfterNow(wso.nextActiveTurnInSecsFromEPOCH)) {
                    try {
                        JSONObject args = new JSONObject();

                        JSONObject trigger = new JSONObject();
                        trigger.put("at", wso.nextActiveTurnInSecsFromEPOCH * 1000L);
                        args.put("trigger", trigger);

                        args.put("id", N_HORN_READY);
                        args.put("title", "MouseHunt");
                        args.put("text", "Your horn is ready!");
                        args.put("progressBar", new JSONObject());

                        // Set up data
                        JSONObject dataBlock = new JSONObject();
                        dataBlock.put("category", "HornNotification");
                        // Only the horn notification carries the login form body in its data.
                        dataBlock.put("post_param", ush.postParamsString);
                        args.put("data", dataBlock.toString());

                        // Fire and forget the notification
                        Options options = new Options(args);
                        Request request = new Request(options);
                        Manager manager = Manager.getInstance(WidgetService.this);

                        // Cancelling the same id first replaces an earlier horn notification
                        // instead of adding a second one. A JSONException skips the notification
                        // silently.
                        manager.cancel(N_HORN_READY);
                        manager.schedule(request, TriggerReceiver.class);
                    } catch (JSONException e) {}
                }
            }
            if (ush.inactiveNotificationsEnabled) {
                if (isAfterNow(wso.passiveTurnTimeoutTimestamp)) {
                    try {
                        JSONObject args = new JSONObject();

                        JSONObject trigger = new JSONObject();
                        trigger.put("at", wso.passiveTurnTimeoutTimestamp * 1000L);
                        args.put("trigger", trigger);

                        args.put("id", N_TRAP_INACTIVE);
                        args.put("title", "MouseHunt");
                        args.put("text", "Your trap has gone inactive!");
                        args.put("progressBar", new JSONObject());

                        // Fire and forget the notification
                        Options options = new Options(args);
                        Request request = new Request(options);
                        Manager manager = Manager.getInstance(WidgetService.this);

                        manager.cancel(N_TRAP_INACTIVE);
                        manager.schedule(request, TriggerReceiver.class);
                    } catch (JSONException e) {}
                }
                // The linked notification also needs isLinkedTurnAllowed to equal 1.
                if (isAfterNow(wso.linkedTurnTimeoutTimestamp) && (wso.isLinkedTurnAllowed == 1)) {
                    try {
                        JSONObject args = new JSONObject();

                        JSONObject trigger = new JSONObject();
                        trigger.put("at", wso.linkedTurnTimeoutTimestamp * 1000L);
                        args.put("trigger", trigger);

                        args.put("id", N_TRAP_LINKED);
                        args.put("title", "MouseHunt");
                        args.put("text", "Friends can no longer take you on hunts!");
                        args.put("progressBar", new JSONObject());

                        // Fire and forget the notification
                        Options options = new Options(args);
                        Request request = new Request(options);
                        Manager manager = Manager.getInstance(WidgetService.this);

                        manager.cancel(N_TRAP_LINKED);
                        manager.schedule(request, TriggerReceiver.class);
                    } catch (JSONException e) {}
                }
            }

    }

    /**
     * Cancels by the three fixed ids, whether or not each one was scheduled.
     */
    public void cancelAllWidgetNotifications() {
        Manager m = Manager.getInstance(this);
        m.cancel(N_HORN_READY);
        m.cancel(N_TRAP_INACTIVE);
        m.cancel(N_TRAP_LINKED);
    }


    // ===========================================================
    // Actions
    // ===========================================================

    private void actionUpdate() {
        // Without a network the widget shows the offline view and no request is made.
        if (!isConnected()) {
            WidgetView.showNoNetwork();
            return;
        }

        UserStateHandler ush = UserStateHandler.getInstance(this);

        if (!ush.isConfigured()) {
            // Connectivity was just confirmed, so this normally takes the kickOut branch.
            if (isConnected()) {
                WidgetView.kickOut();
            } else {
                WidgetView.showNoNetwork();
            }
            return;
        }

        // Shows the busy state until a callback replaces it.
        WidgetView.spinYourWheels();

        RESTClient.post(
            ush,
            "get/user/me/" + API_CALL_FIELDS,
            new RESTClient.Callback() {

                @Override
                public void success(Object data) {
                    try {
                        // Only a reply that parses as JSON and builds a WidgetStateObject reaches
                        // configure; a JSONException shows the signed-out view. Unlike actionHorn,
                        // this path schedules no notifications.
                        WidgetStateObject wso = new WidgetStateObject(new JSONObject((String)data));
                        WidgetView.configure(wso);
                        update();
                    } catch (JSONException e) {
                        WidgetView.kickOut();
                    }
                }

                @Override
                public void error(int cause) {
                    // Connectivity is checked again to tell a lost network apart from a request
                    // failure, whose cause code goes to WidgetView.
                    if (isConnected()) {
                        WidgetView.showNetworkError(cause);
                    } else {
                        WidgetView.showNoNetwork();
                    }
                }

            }

        );

    }

    private void actionHorn() {
        if (!isConnected()) {
            WidgetView.showNoNetwork();
            return;
        }

        // Here the busy state is shown before the configured check, unlike in actionUpdate.
        WidgetView.spinYourWheels();

        UserStateHandler ush = UserStateHandler.getInstance(this);
        if (!ush.isConfigured()) {
            if (isConnected()) {
                WidgetView.kickOut();
            } else {
                WidgetView.showNoNetwork();
            }
            return;
        }

        RESTClient.post(
            ush,
            "action/turn/me/" + API_CALL_FIELDS,
            new RESTClient.Callback() {

                @Override
                public void success(Object data) {
                    try {
                        WidgetStateObject wso = new WidgetStateObject(new JSONObject((String)data));
                        // Notifications are scheduled from the new state before the widget shows
                        // it.
                        setNotifications(wso);
                        WidgetView.configure(wso);
                        update();
                    } catch (JSONException e) {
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

            }
        );

    }


    // ===========================================================
    // Utility Methods
    // ===========================================================

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    protected static long currentTimeSecs() {
        // Whole seconds since the epoch, truncated; 1999 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    private boolean isAfterNow(long time) {
        // time is in seconds and is scaled to milliseconds before the comparison. For example, 5
        // becomes 5000, which counts as after now only while the clock reads under 5000 ms.
        return (time*1000 > System.currentTimeMillis());
    }


}
