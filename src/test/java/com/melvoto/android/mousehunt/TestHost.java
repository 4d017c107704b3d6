package com.melvoto.android.mousehunt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.melvoto.android.mousehunt.widget.MouseHuntWidgetProvider;
import com.melvoto.android.mousehunt.widget.MouseHuntWidgetProviderSmall;
import com.melvoto.android.mousehunt.widget.MouseHuntWidgetProviderTiny;
import com.melvoto.android.mousehunt.widget.UserStateHandler;
import com.melvoto.android.mousehunt.widget.WidgetService;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The host's part in the tests: the game-server stand-in, a fresh process, placed widgets. */
public final class TestHost {

    private static GameServer server;
    private static int hunterCount;

    /** Starts the stand-in where the build's API setting points, and returns a new hunter's login token. */
    public static synchronized String newHunter(int bait, int lastHornSecsAgo) throws Exception {
        if (server == null) {
            server = new GameServer(port());
        }
        String token = "token" + (++hunterCount);
        server.addHunter(token, bait, lastHornSecsAgo);
        return token;
    }

    /** The stand-in stops answering until the next newHunter starts it again on the same port. */
    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /** Until the returned server stops, the stand-in's port answers every request with 503 and no body. */
    public static HttpServer serverUnavailable() throws IOException {
        HttpServer unavailable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        unavailable.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        return unavailable;
    }

    private static int port() {
        return Integer.parseInt(System.getProperty("mousehunt.api.url").replaceAll(".*:(\\d+)/.*", "$1"));
    }

    public static String postParam(String token) {
        return "login_token=" + token + "&client_id=Widget:Android";
    }

    /** A new process: app state is reloaded and WorkManager starts through its InitializationProvider. */
    public static void startProcess() throws Exception {
        clearStatic(UserStateHandler.class, "instance");
        WorkManagerImpl.setDelegate(null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvoto.android.mousehunt.androidx-startup");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Places one widget of each size, as the home screen does; returns the regular, small and tiny ids. */
    public static int[] placeWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        return new int[] {
            shadowOf(manager).createWidgets(MouseHuntWidgetProvider.class, R.layout.widget_working, 1)[0],
            shadowOf(manager).createWidgets(MouseHuntWidgetProviderSmall.class, R.layout.widget_working_small, 1)[0],
            shadowOf(manager).createWidgets(MouseHuntWidgetProviderTiny.class, R.layout.widget_working_tiny, 1)[0]
        };
    }

    public static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
    }

    public static String text(int widgetId) {
        TextView text = view(widgetId).findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    public static boolean spinning(int widgetId) {
        return view(widgetId).findViewById(R.id.progressBar1) != null;
    }

    public static int thumbnailWidth(int widgetId) {
        ImageView thumbnail = view(widgetId).findViewById(R.id.thumbnail);
        return thumbnail != null && thumbnail.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Taps the widget; returns the intent its tap started (a service or an activity), or null. */
    public static Intent tap(int widgetId) {
        View background = view(widgetId).findViewById(R.id.background);
        if (background == null) {
            return null;
        }
        background.performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent service = app.getNextStartedService();
        return service != null ? service : app.getNextStartedActivity();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void startService(String action, String payload) {
        Intent intent = new Intent(context(), WidgetService.class).setAction(action).putExtra("payload", payload);
        Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
    }

    public static String loginJson(String token, boolean notifications, boolean inactiveNotifications) {
        return "{\"sn_user_id\": 7, \"login_token\": \"" + token + "\", \"notifications\": " + notifications
                + ", \"inactive_notifications\": " + inactiveNotifications + "}";
    }

    /** The web game's activation: WidgetService's rollcall action with the login JSON. */
    public static void activate(String token, boolean notifications, boolean inactiveNotifications) {
        startService(WidgetService.ACTION_SEED, loginJson(token, notifications, inactiveNotifications));
    }

    public static String notificationText(int id) {
        Notification notification = shadowOf(context().getSystemService(NotificationManager.class)).getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** How many requests under the unique work name are waiting or running. */
    public static int unfinishedWork(String uniqueName) {
        int count = 0;
        try {
            for (WorkInfo info : WorkManager.getInstance(context()).getWorkInfosForUniqueWork(uniqueName).get()) {
                count += info.getState().isFinished() ? 0 : 1;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return count;
    }

    /** Lets image fetches still under way land in the test that started them. */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
