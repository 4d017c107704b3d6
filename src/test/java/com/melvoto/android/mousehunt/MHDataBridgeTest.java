/*
 * Tests MHDataBridge in both directions inside a MainActivity under Robolectric. The first test
 * opens a listen callback and checks that the commands of two widget taps, one on launch and one
 * through a new intent, reach it in order and once each, and that the new intent also reaches
 * other plugins. The second sends the web game's login through "send", runs the WidgetService
 * start it queues, then checks the saved config across a new process, the horn tap that follows,
 * the toast for a repeated login and the sign-out by a login without a token.
 */
package com.melvoto.android.mousehunt;

import static com.melvoto.android.mousehunt.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvoto.android.mousehunt.widget.UserStateHandler;
import com.melvoto.android.mousehunt.widget.WidgetService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MHDataBridgeTest {

    /** The commands that reach the web game through its callback kept open. */
    private static class WebGameCallback extends CallbackContext {
        /**
         * Holds the command fields of the delivered messages in the order they arrived.
         */
        final List<String> commands = new ArrayList<String>();

        WebGameCallback() {
            // Without a web view; sendPluginResult is overridden, so results never go past this
            // object.
            super("MHDataBridge1", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // deliverMessages marks every message to keep the callback open, so this counts only
            // bridge messages and drops a plain success.
            if (!result.getKeepCallback()) {
                return;
            }
            try {
                // getMessage gives the JSON text of the message object; only its command is kept
                // and the payload is ignored.
                commands.add(new JSONObject(result.getMessage()).getString("command"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The plugin as Cordova creates it for the activity's web view. */
    private static CordovaPlugin bridge(MainActivity activity) {
        CordovaWebViewEngine.EngineView engineView = activity.findViewById(100);
        // The queue and listener are static in MHDataBridge, so this instance shares them with any
        // other.
        return engineView.getCordovaWebView().getPluginManager().getPlugin("MHDataBridge");
    }

    @Test
    public void widgetTapsReachTheWebGameOnceAndLeaveNoExtras() throws Exception {
        // No listener exists yet at launch, so this tap's command waits in pendingMessages until
        // listen is called.
        Intent tap = new Intent(context(), MainActivity.class).putExtra("command", "PLEASE_SEND_SEED");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        WebGameCallback webGame = new WebGameCallback();
        bridge(controller.get()).execute("listen", new JSONArray(), webGame);
        // The extra is gone once queued; otherwise the pause and resume below could have queued
        // the seed command a second time.
        assertFalse(controller.get().getIntent().hasExtra("command"));
        List<Intent> pluginIntents = new ArrayList<Intent>();
        CordovaWebViewEngine.EngineView engineView = controller.get().findViewById(100);
        // The probe records each intent the plugin manager passes on through onNewIntent.
        engineView.getCordovaWebView().getPluginManager().addService(new PluginEntry("Probe", new CordovaPlugin() {
            @Override
            public void onNewIntent(Intent intent) {
                pluginIntents.add(intent);
            }
        }));

        Intent refresh = new Intent(context(), MainActivity.class).putExtra("command", "PLEASE_REFRESH");
        controller.newIntent(refresh);
        // The pause and resume must not resend either command, which the exact list on the next
        // line enforces.
        controller.pause().resume();
        assertEquals(List.of("PLEASE_SEND_SEED", "PLEASE_REFRESH"), webGame.commands);
        // Only the refresh arrives, since the launch intent came before the probe was added.
        assertEquals(List.of(refresh), pluginIntents);
    }

    @Test
    public void webGameActivationIsKeptObfuscatedReloadedAndSignedOut() throws Exception {
        // Clears the singletons so UserStateHandler and WorkManager start empty for this test.
        startProcess();
        int[] ids = placeWidgets();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String token = newHunter(5, -1);
        String login = loginJson(token, true, false);
        CordovaWebViewEngine.EngineView webView = activity.findViewById(100);
        webView.getCordovaWebView().getPluginManager().exec("MHDataBridge", "send", "MHDataBridge2",
                new JSONArray().put(WidgetService.ACTION_SEED).put(login).toString());
        // The send only queues the service start; the test runs it by hand.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(WidgetService.class, sent).create().startCommand(0, 1);

        File config = new File(context().getFilesDir(), UserStateHandler.CONFIG_FILE);
        // ISO-8859-1 maps each byte to one character, so this searches the raw bytes for the token
        // whatever the file holds.
        assertFalse(new String(Files.readAllBytes(config.toPath()), StandardCharsets.ISO_8859_1).contains(token));
        // A second new process drops the UserStateHandler instance, so getInstance reloads from
        // the config file.
        startProcess();
        UserStateHandler reloaded = UserStateHandler.getInstance(context());
        assertEquals(postParam(token), reloaded.postParamsString);
        assertTrue(reloaded.notificationsEnabled);
        assertFalse(reloaded.inactiveNotificationsEnabled);
        // A start with no action; once the spinner clears, the regular widget's tap must start the
        // horn action.
        startService(null, null);
        waitUntil(() -> !spinning(ids[0]));
        assertEquals(WidgetService.ACTION_HORN, tap(ids[0]).getAction());

        startService(WidgetService.ACTION_SEED, login);
        assertEquals("Widget activation may not work on some devices", ShadowToast.getTextOfLatestToast());
        // A login without login_token signs out: the prompt comes back and the config file is
        // deleted.
        startService(WidgetService.ACTION_SEED, "{\"sn_user_id\": 7}");
        assertEquals("(tap here to activate)", text(ids[0]));
        assertFalse(config.exists());
    }
}
