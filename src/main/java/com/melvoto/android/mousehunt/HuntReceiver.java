/*
 * Sounds the MouseHunt horn in the background when a broadcast arrives carrying a form-encoded
 * post_param. onReceive hands that string to a one-shot AsyncTask. The task first posts a
 * "Hunting..." notification, then POSTs the string to the turn endpoint and parses the reply as
 * JSON. A reply with a user object replaces the notification with the hunt outcome and, unless the
 * trap has no bait, schedules a "horn ready" local notification for the next turn time. Any other
 * reply, or any exception, shows a failure message instead. After a parsed reply the task also
 * starts WidgetService.
 */
package com.melvoto.android.mousehunt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.melvoto.android.mousehunt.widget.WidgetService;

import de.appplant.cordova.plugin.localnotification.TriggerReceiver;
import de.appplant.cordova.plugin.notification.Options;
import de.appplant.cordova.plugin.notification.Request;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class HuntReceiver extends BroadcastReceiver {

    /**
     * Holds the context and request body for one hunt. All the work happens in doInBackground.
     */
    private static class HuntAsyncTask extends AsyncTask<Void, Void, String> {

        private static final String HUNT_URL = System.getProperty("mousehunt.api.url", "https://www.mousehuntgame.com/api/") + "action/turn/me";

        private Context context;
        private String postParam;

        private HuntAsyncTask(Context context, String postParam) {
            this.context = context;
            this.postParam = postParam;
        }

        /**
         * Maps the second space-separated token of class_name to a sentence. For example, token
         * catchsuccessloot with mouse "Eel", 100 points and 50 gold gives "Caught an Eel! +100
         * Points, +50 Gold! +Loot". Unknown tokens or missing fields leave the empty string,
         * because every exception is caught.
         */
        private String getHuntResultString(JSONObject lastActivity) {
            String result = "";
            try {
                String className = lastActivity.getString("class_name");
                // Index 1 needs at least one space in class_name; with none, the exception is
                // caught below and the result stays empty.
                String resultType = className.split(" ")[1];
                if (resultType.equals("catchsuccess") || resultType.equals("catchsuccessloot") || resultType.equals("catchsuccessprize")) {
                    String mouse = lastActivity.getString("mouse");
                    int points = lastActivity.getInt("points");
                    int gold = lastActivity.getInt("gold");
                    result = "Caught a" + getN(mouse) + " " + mouse + "! +" + points + " Points, +" + gold + " Gold!";
                    if (resultType.equals("catchsuccessloot")) {
                        result += " +Loot";
                    }
                } else if (resultType.equals("attractionfailure") || resultType.equals("attractionfailurestale")) {
                    result = "My bait failed to attract a mouse to my trap!";
                } else if (resultType.equals("catchfailure") || resultType.equals("catchfailuredamage")) {
                    String mouse = lastActivity.getString("mouse");
                    result = "A" + getN(mouse) + " " + mouse + " stole my bait without setting off my trap!";
                }
            } catch (Exception e) { }
            return result;
        }

        /**
         * Returns the suffix that turns "a" into "an" before a vowel-initial name. Only the first
         * letter is checked, case-insensitively. An empty name throws here, and the caller's catch
         * turns that into an empty result.
         */
        private String getN(String mouse) {
            char firstChar = Character.toUpperCase(mouse.charAt(0));
            if (firstChar == 'A' || firstChar == 'E' || firstChar == 'I' || firstChar == 'O' || firstChar == 'U') {
                return "n";
            }
            return "";
        }

        /**
         * Posts the interim "Hunting..." text under notification id 1. The result and error
         * notifications use the same id, so the later message replaces this one instead of
         * stacking. On API 26 and above the builder's channel must exist before notify, hence the
         * channel creation; creating an existing channel again is allowed.
         */
        private void sendHuntingNotification(Context context) {
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ResultNotification")
                    .setContentTitle("MouseHunt")
                    .setSmallIcon(R.drawable.icon_white)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setContentText("Hunting...");

            // create notification channel for Android 8.0+ (Oreo)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("ResultNotification", "Hunt Result Notification", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("This is a low-priority notification used to alert you about the result of your hunt action taken from the notification banner. It is recommended to keep this on and set to silent.");
                mManager.createNotificationChannel(notificationChannel);
            }

            Intent intent = new Intent(context, MainActivity.class);
            // A random request code gives each call its own PendingIntent, and FLAG_CANCEL_CURRENT
            // drops any existing match. Tapping the notification opens MainActivity.
            PendingIntent pending = PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pending);

            mManager.notify(1, mBuilder.build());
        }

        /**
         * Reads next_activeturn_seconds and trap.last_activity before building anything. A user
         * object missing either one therefore posts nothing and schedules nothing, because the
         * catch swallows the exception.
         */
        private void sendResultNotification(Context context, JSONObject userObject) {
            try {
                int nextTurnTime = userObject.getInt("next_activeturn_seconds");
                JSONObject trapObject = userObject.getJSONObject("trap");
                JSONObject lastActivity = trapObject.getJSONObject("last_activity");

                NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String resultMsg;
                boolean scheduleNextHornNotif = true;
                // A null bait_id means the trap is empty: the text says so and no horn reminder is
                // scheduled.
                if (trapObject.isNull("bait_id")) {
                    resultMsg = "Out of bait!";
                    scheduleNextHornNotif = false;
                }
                else {
                    resultMsg = getHuntResultString(lastActivity);
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ResultNotification")
                        .setContentTitle("MouseHunt")
                        .setSmallIcon(R.drawable.icon_white)
                        .setAutoCancel(false)
                        .setOngoing(false)
                        .setContentText(resultMsg);

                // create notification channel for Android 8.0+ (Oreo)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("ResultNotification", "Hunt Result Notification", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setDescription("This is a low-priority notification used to alert you about the result of your hunt action taken from the notification banner. It is recommended to keep this on and set to silent.");
                    mManager.createNotificationChannel(notificationChannel);
                }

                Intent intent = new Intent(context, MainActivity.class);
                PendingIntent pending = PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(pending);

                mManager.notify(1, mBuilder.build());

                // The same request body is passed on so the reminder's data carries it.
                if (scheduleNextHornNotif) {
                    scheduleNextHornNotification(context, nextTurnTime, this.postParam);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Shows the fixed failure text under id 1, replacing a pending "Hunting..." message.
         */
        private void sendErrorNotification(Context context, JSONObject json) {
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ResultNotification")
                    .setContentTitle("MouseHunt")
                    .setSmallIcon(R.drawable.icon_white)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setContentText("Failed to sound horn. Try again later");

            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pending = PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pending);

            // create notification channel for Android 8.0+ (Oreo)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("ResultNotification", "Hunt Result Notification", NotificationManager.IMPORTANCE_LOW);
                mManager.createNotificationChannel(notificationChannel);
            }

            mManager.notify(1, mBuilder.build());
        }

        /**
         * Builds the options JSON that the local-notification plugin reads (trigger time, id,
         * title, text and a data string) and hands it to the plugin's Manager. This runs on the
         * main looper after the delay set below.
         */
        private void scheduleNextHornNotification(Context context, int nextTurnTime, final String postParam) {
            // nextTurnTime is in seconds, so the sum is epoch milliseconds; e.g. 900 gives now plus
            // 900000 ms. The multiply is int arithmetic, so values above about 2147483 seconds
            // overflow before widening.
            final long nextActiveTurnInMillisFromEPOCH = System.currentTimeMillis() + nextTurnTime * 1000;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject objNotif = new JSONObject();
                        JSONObject objTrigger = new JSONObject();
                        objTrigger.put("at", nextActiveTurnInMillisFromEPOCH);
                        objNotif.put("trigger", objTrigger);
                        objNotif.put("id", N_HORN_READY);
                        objNotif.put("title", "MouseHunt");
                        objNotif.put("text", "Your horn is ready!");
                        objNotif.put("progressBar", new JSONObject());

                        JSONObject objData = new JSONObject();
                        objData.put("category", "HornNotification");
                        objData.put("post_param", postParam);

                        // The data value is the serialized string of objData rather than a nested
                        // object.
                        objNotif.put("data", objData.toString());
                        Options options = new Options(objNotif);
                        Request notif = new Request(options);
                        // Cancelling N_HORN_READY first leaves only the newest reminder scheduled
                        // for that id. An exception anywhere in this block is swallowed, so no
                        // reminder appears.
                        de.appplant.cordova.plugin.notification.Manager mNotifManager = de.appplant.cordova.plugin.notification.Manager.getInstance(context);
                        // cancel existing horn notification (if any)
                        mNotifManager.cancel(N_HORN_READY);
                        // schedule new horn notification
                        mNotifManager.schedule(notif, TriggerReceiver.class);
                    } catch (Exception e) {}
                }
            };
            // schedule the horn notification after a 3 second delay
            new Handler(context.getMainLooper()).postDelayed(runnable, 3000);
        }

        /**
         * Runs on the AsyncTask worker thread and always returns null; the outcome is reported
         * only through notifications. The "Hunting..." notice goes out before the network call, so
         * the result or error posted later under the same id replaces it.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                sendHuntingNotification(context);
                URL url = new URL(HUNT_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                // Content-Length counts bytes from the same default-charset getBytes() used for
                // the body, so it matches what is written.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postParam.getBytes().length));

                OutputStream os = urlConnection.getOutputStream();
                os.write(postParam.getBytes());
                os.flush();
                os.close();

                BufferedReader br;
                String line;
                String response = "";
                // Non-200 replies are still read, from the error stream, so a JSON error body
                // reaches the parsing below. If the error stream is null, the read throws and the
                // catch shows the failure notice.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        // Lines are rejoined with a newline, which JSON parsing treats as
                        // whitespace between tokens.
                        response += line + '\n';
                    }
                    br.close();
                }
                else {
                    br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    while ((line=br.readLine()) != null) {
                        response += line+'\n';
                    }
                    br.close();
                }

                // A non-JSON body throws here and goes to the catch, which shows the failed horn
                // and skips the widget update.
                JSONObject responseObject = new JSONObject(response);
                // Only a top-level user key counts as success. Any other JSON object gets the
                // fixed failure text.
                if (responseObject.has("user")) {
                    JSONObject user = responseObject.getJSONObject("user");
                    sendResultNotification(context, user);
                }
                else {
                    sendErrorNotification(context, responseObject);
                }

                // update the widget
                Intent intent = new Intent(context, WidgetService.class);
                context.startService(intent);

            } catch (Exception e) {
                // Exceptions from setup, I/O, parsing or the notifications all land here, and in
                // that case the widget service is not started.
                sendErrorNotification(context, null);
            } finally {
                // The connection is released whether the request succeeded or failed.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return null;
        }

        /**
         * Nothing runs on the main thread afterward, because all feedback was already posted from
         * the worker thread.
         */
        @Override
        protected void onPostExecute(String data) {
        }
    }

    /**
     * Local-notification id for the horn reminder. It is reused so each new schedule cancels the
     * previous one.
     */
    private static final int N_HORN_READY = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // postParam is sent unchanged as the urlencoded POST body; a missing extra leads to an
        // exception that the task shows as a failed horn.
        String postParam = intent.getStringExtra("post_param");
        // A fresh task per broadcast, since an AsyncTask instance can execute only once. onReceive
        // returns right after starting it.
        HuntAsyncTask task = new HuntAsyncTask(context, postParam);
        task.execute();
    }
}
