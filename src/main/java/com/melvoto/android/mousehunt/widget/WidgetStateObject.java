/*
 * Turns a server's JSON reply into the widget's hunt state. The constructor sends an error object,
 * an out-of-bait failure, a wrapped user object or a bare user object to the matching parser, and
 * the parser fills public fields that are read elsewhere. The state byte tells whether the horn is
 * ready, working or counting down, and the countdown is kept as absolute epoch seconds. Thumbnail
 * images are fetched asynchronously and passed to callbacks queued on a stack, so a subscriber
 * gets the image only if it is pushed before the fetch succeeds.
 */
package com.melvoto.android.mousehunt.widget;

import android.graphics.Bitmap;

import java.text.NumberFormat;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetStateObject {
    //  states
    public static final byte HORN_READY                = 1;
    public static final byte HORN_WORKING              = 2;
    public static final byte HORN_COUNTDOWN_OR_RESULT  = 3;

    //  outcomes
    public static final byte OUTCOME_UNKNOWN                = 0;
    public static final byte OUTCOME_CATCH_SUCCESS          = 1;
    public static final byte OUTCOME_CATCH_SUCCESS_LOOT     = 2;
    public static final byte OUTCOME_CATCH_SUCCESS_PRIZE    = 3;
    /**
     * These codes are not in name order: FTC is 6 and FTAS is 7, and 4 is not assigned.
     */
    public static final byte OUTCOME_FTA                    = 5;
    public static final byte OUTCOME_FTAS                   = 7;
    public static final byte OUTCOME_FTC                    = 6;
    public static final byte OUTCOME_FTCD                   = 8;

    public static final short DEFAULT_ERROR_MESSAGE_TIMEOUT_SECS  = 8;

    public byte state;
    public byte huntResultCode = OUTCOME_UNKNOWN;
    public String points;
    public String gold;
    public String mouseName;
    public String damageValue;
    public String damagaType;
    /**
     * On a successful fetch these callbacks are popped and notified, the one pushed last first.
     */
    public Stack<RESTClient.Callback> thumbnailSubscribers = new Stack<RESTClient.Callback> ();
    public String thumbnail;
    public Bitmap thumbnailBitmap;
    public Bitmap thumbnailBitmapSmall;
    public Bitmap thumbnailBitmapTiny;
    public int numLootItems;
    public int environmentId;
    public String locationStat;
    public String locationMessage;
    public long passiveTurnTimeoutTimestamp;
    public long linkedTurnTimeoutTimestamp;
    /**
     * Current time plus the server's relative seconds, so getSecsUntilNextHorn can be worked out
     * later without a new request.
     */
    public long nextActiveTurnInSecsFromEPOCH;
    public long errorExpireTimeSecs;
    public String errorMessage;
    /**
     * Set only when the reply carries the key, otherwise it stays 0.
     */
    public int isLinkedTurnAllowed;
    /**
     * Used only by makeWorkingObject, so every field except state keeps its Java default.
     */
    private WidgetStateObject () { }

    public WidgetStateObject(JSONObject json) throws JSONException {
        if (json.has("error")) {
            parseAsErrorObject(json.getJSONObject("error"));
        } else if (json.has("user")) {
            // Returns early with only the error fields set, so state stays 0, which matches none
            // of the HORN constants.
            if (json.has("success") && !json.getBoolean("success") &&
                    isUserOutOfBait(json.getJSONObject("user"))) {
                this.errorMessage = "Out of bait!";
                this.errorExpireTimeSecs = WidgetService.currentTimeSecs() + DEFAULT_ERROR_MESSAGE_TIMEOUT_SECS;
                return;
            } else {
                parseAsUserObject(json.getJSONObject("user"));
            }
        } else {
            parseAsUserObject(json);
        }
    }

    public static WidgetStateObject makeWorkingObject() {
        WidgetStateObject ob = new WidgetStateObject();
        ob.state = HORN_WORKING;
        return ob;
    }

    private boolean isUserOutOfBait(JSONObject userObject) throws JSONException {
        JSONObject trapObj = userObject.getJSONObject("trap");
        if (trapObj.isNull("bait_id")) {
            return true;
        }
        return false;
    }

    private void parseAsUserObject(JSONObject json) throws JSONException {
        // Zero means the horn can sound now. For example, 900 stores now+900 and selects the
        // countdown state.
        int nextActiveturn = json.getInt("next_activeturn_seconds");
        if (nextActiveturn == 0) {
            this.state = HORN_READY;
        } else {
            this.nextActiveTurnInSecsFromEPOCH = WidgetService.currentTimeSecs() + nextActiveturn;
            this.state = HORN_COUNTDOWN_OR_RESULT;
        }

        this.passiveTurnTimeoutTimestamp = json.getInt("passiveturn_timeout_timestamp");

        if (json.has("linkedturn_timeout_timestamp"))
            this.linkedTurnTimeoutTimestamp = json.getInt("linkedturn_timeout_timestamp");
        if (json.has("is_linked_turn_allowed"))
            this.isLinkedTurnAllowed = json.getInt("is_linked_turn_allowed");

        JSONObject jsonLastActivityWrapper = json.getJSONObject("trap");
        JSONObject jsonLastActivity;
        try {
            jsonLastActivity = jsonLastActivityWrapper.getJSONObject("last_activity");
        } catch (JSONException e) {
            // not an object: it must be an array, otherwise the exception propagates
            jsonLastActivityWrapper.getJSONArray("last_activity");
            // Overrides any countdown set above and skips every result field, leaving them null or
            // zero.
            this.state = HORN_READY;
            return;
        }

        // Takes the second space-separated word, for example "x catchsuccess" gives
        // "catchsuccess". The name must contain at least two words.
        String activityCode = jsonLastActivity.getString("class_name").split(" ")[1];
        if (activityCode.equals("catchsuccess"))            this.huntResultCode = OUTCOME_CATCH_SUCCESS;
        else if (activityCode.equals("catchsuccessloot"))   this.huntResultCode = OUTCOME_CATCH_SUCCESS_LOOT;
        else if (activityCode.equals("catchsuccessprize"))  this.huntResultCode = OUTCOME_CATCH_SUCCESS_PRIZE;
        else if (activityCode.matches("attractionfailure")) this.huntResultCode = OUTCOME_FTA;
        else if (activityCode.matches("attractionfailurestale")) this.huntResultCode = OUTCOME_FTAS;
        else if (activityCode.matches("catchfailure"))      this.huntResultCode = OUTCOME_FTC;
        else if (activityCode.matches("catchfailuredamage")) this.huntResultCode = OUTCOME_FTCD;


        String lastThumbnail = thumbnail;
        this.thumbnail = jsonLastActivity.getString("thumbnail");
        if (lastThumbnail == null || !lastThumbnail.equals(this.thumbnail)) {
            this.thumbnailBitmap = null;
            // No image is requested for plain attraction or catch failures. The stale and damage
            // failures still fetch one.
            if (this.huntResultCode != OUTCOME_FTA && this.huntResultCode != OUTCOME_FTC) {
                RESTClient.fetchImage(this.thumbnail, new RESTClient.Callback() {
                    public void error(int errorCode) {
                    }

                    public void success(Object ob) {
                        // Drains every queued subscriber. The error callback does nothing, so on
                        // failure the subscribers stay queued.
                        while (!thumbnailSubscribers.empty()) {
                            RESTClient.Callback subscriber = thumbnailSubscribers.pop();
                            subscriber.success(ob);
                        }
                    }
                });
            }
        }

        // Uses the default locale's grouping, for example 12345 becomes "12,345" in a US locale.
        NumberFormat numberFormat = NumberFormat.getInstance();
        this.points = numberFormat.format(jsonLastActivity.getInt("points"));
        this.gold = numberFormat.format(jsonLastActivity.getInt("gold"));

        this.mouseName = jsonLastActivity.getString("mouse");
        this.damageValue = jsonLastActivity.getString("damage_value");
        this.damagaType = jsonLastActivity.getString("damage_type");

        // Counts the keys of the loot_items object, not their quantities.
        if (jsonLastActivity.has("loot_items")) {
            JSONObject lootObject = jsonLastActivity.getJSONObject("loot_items");
            this.numLootItems = lootObject.length();
        } else {
            this.numLootItems = 0;
        }

        if (json.has("environment_id")) {
            this.environmentId = json.getInt("environment_id");
        }

        if (json.has("location_stats")) {
            // A location_stats value that is not an object is ignored, and locationStat stays
            // null.
            try {
                JSONObject jsonLocationStats = json.getJSONObject("location_stats");
                if (jsonLocationStats.has("state_flag")) {
                    this.locationStat = jsonLocationStats.getString("state_flag");
                }
            } catch (JSONException e) {
            }
        }

        this.locationMessage = "";
    }

    /**
     * Returns the suffix that turns "a" into "an" before a vowel-initial mouse name, for example
     * "Eel" gives "n". It needs a non-empty mouseName.
     */
    public String getN () {
        char first = Character.toUpperCase(this.mouseName.charAt(0));
        if (first == 'A' || first == 'E' || first == 'I' || first == 'O' || first == 'U') {
            return "n";
        }
        return "";
    }

    private void parseAsErrorObject(JSONObject json) throws JSONException {
        int code = json.getInt("code");
        this.errorMessage = "(err #" +code+ ")";
        // Code 30 shows a tap prompt instead of the number.
        if (code == 30) {
            this.errorMessage = "(tap for info)";
        }
        // The message expires eight seconds from now.
        this.errorExpireTimeSecs = WidgetService.currentTimeSecs() + DEFAULT_ERROR_MESSAGE_TIMEOUT_SECS;
    }

    public int getSecsUntilNextHorn() {
        // Goes negative once the stored time has passed. For example, with now+900 stored, a call
        // 1000 seconds later returns -100.
        return (int) (this.nextActiveTurnInSecsFromEPOCH - WidgetService.currentTimeSecs());
    }

    @Override
    public String toString() {
        // The byte fields are boxed and printed as plain numbers, not constant names.
        return String.format("state %s outcome %s points %s gold %s errm %s",
                this.state, this.huntResultCode, this.points, this.gold, this.errorMessage);
    }
}
