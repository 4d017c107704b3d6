/*
 * Runs the app under Robolectric against a local GameServer holding one hunter and prints what
 * each widget size shows after each step: starting and leaving the app, placing widgets, the web
 * game's login sent through MHDataBridge, and a horn tap on the regular widget. Robolectric only
 * queues the services the app starts, so runStartedServices must follow each step that starts one.
 * print reads ids, so it can only be called once placeWidgets has filled that field.
 */
package com.melvoto.android.mousehunt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.melvoto.android.mousehunt.widget.WidgetService;

import gameserver.GameServer;

import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here, and prints what its widgets show: the host's
 * part only, against the game-server stand-in with one hunter. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    /**
     * Robolectric records the services the app starts here instead of running them;
     * runStartedServices drains this queue.
     */
    private final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
    private int[] ids;

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(0);
        server.addHunter("hunter-token", 10, -1);
        // Set before any app code runs; TestHost.port parses the port back out of this same
        // property.
        System.setProperty("mousehunt.api.url", server.baseUrl());
        // Sets up the androidx startup provider before the activity is built, as
        // TestHost.startProcess does for a new process.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvoto.android.mousehunt.androidx-startup");

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity loaded " + shadowOf((android.webkit.WebView) app.get().findViewById(100)).getLastLoadedUrl());
        // Leaving the app queues a WidgetService start, which MainActivityTest checks, and the
        // next line runs it.
        app.pause();
        runStartedServices();
        ids = TestHost.placeWidgets();
        print("Widgets placed");

        // What the web game sends through the bridge once the hunter has logged in
        CordovaWebViewEngine.EngineView webView = app.get().findViewById(100);
        // The token must match the hunter added to the server above, or the game server would not
        // know this login.
        String login = "{\"sn_user_id\": 1, \"login_token\": \"hunter-token\", \"notifications\": true}";
        // MHDataBridge.execute makes args[0] the intent's action and args[1] its payload extra,
        // then starts WidgetService, which here is only queued.
        webView.getCordovaWebView().getPluginManager()
                .exec("MHDataBridge", "send", "MHDataBridge1", new JSONArray().put(WidgetService.ACTION_SEED).put(login).toString());
        // A start with no action, queued behind the login's intent so that both run in that order.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), WidgetService.class));
        runStartedServices();
        print("Widget activated and refreshed");

        // Clicking the background fires the regular widget's tap intent; after activation
        // MHDataBridgeTest expects it to carry WidgetService's horn action.
        TestHost.view(ids[0]).findViewById(R.id.background).performClick();
        runStartedServices();
        print("Horn sounded from the regular widget");
        server.stop();
    }

    /** The host runs each service that the app started. */
    private void runStartedServices() {
        // getNextStartedService removes each intent it returns, so the loop ends on an empty
        // queue, and starts queued while earlier ones run are picked up too.
        for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
            // Each intent gets a new service instance that is created and given a single start
            // command.
            Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Waits at most 100 rounds of 20 ms, 2 seconds in all, while the regular widget shows its
     * spinner, idling the main looper so that results posted to it land; one more 200 ms pause
     * lets the other sizes catch up.
     */
    private void print(String step) throws InterruptedException {
        for (int i = 0; i < 100 && TestHost.spinning(ids[0]); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        System.out.println(step + ":");
        // Same order as the ids that TestHost.placeWidgets returns.
        String[] sizes = {"regular", "small", "tiny"};
        for (int i = 0; i < ids.length; i++) {
            System.out.println("  " + sizes[i] + " widget: " + describe(TestHost.view(ids[i])).trim());
        }
    }

    /**
     * Walks the view tree depth first and gives one piece per leaf, each starting with a space; a
     * text "13:20" beside a drawn thumbnail gives ' "13:20" [picture]', whose leading space the
     * caller trims.
     */
    private static String describe(View view) {
        if (view instanceof ProgressBar) {
            return " [spinner]";
        }
        if (view instanceof TextView) {
            return " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() == null ? "" : " [picture]";
        }
        String shown = "";
        // The instanceof check in the condition makes a view that is none of the above and holds
        // no children add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown += describe(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }
}
