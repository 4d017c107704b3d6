/*
 * Cordova plugin that carries messages between the native side and the web game. MainActivity
 * queues each widget tap's command here, and the web game takes them through "listen", each
 * message once, over a callback that stays open. The web game's own commands, such as "rollcall"
 * with the login JSON, go to WidgetService through "send" as the intent's action and payload.
 */
package com.melvoto.android.mousehunt;

import android.content.Context;
import android.content.Intent;

import com.melvoto.android.mousehunt.widget.WidgetService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MHDataBridge extends CordovaPlugin {

    private static final List<JSONObject> pendingMessages = new ArrayList<JSONObject>();
    private static CallbackContext listener;

    public static synchronized void addMessage(String command, String payload) {
        if (command == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("command", command);
            message.put("payload", payload);
            pendingMessages.add(message);
        } catch (JSONException e) {
            return;
        }
        deliverMessages();
    }

    private static synchronized void listen(CallbackContext callbackContext) {
        listener = callbackContext;
        deliverMessages();
    }

    private static void deliverMessages() {
        if (listener == null) {
            return;
        }
        for (JSONObject message : pendingMessages) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            listener.sendPluginResult(result);
        }
        pendingMessages.clear();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("listen")) {
            listen(callbackContext);
            return true;
        }
        if (action.equals("send")) {
            Context context = cordova.getContext();
            Intent intent = new Intent(context, WidgetService.class);
            intent.setAction(args.getString(0));
            intent.putExtra("payload", args.optString(1, null));
            context.startService(intent);
            callbackContext.success();
            return true;
        }
        return false;
    }
}
