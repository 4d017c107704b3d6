/*
 * Builds server-shaped user JSON with user() and checks how WidgetStateObject turns it into a
 * state, a hunt result code, a loot count and error text. WidgetViewTest reuses user(), so its
 * fixed Eel, 150 points, 40 gold, two loot items and 1 Cheddar damage feed both test classes.
 */
package com.melvoto.android.mousehunt.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetStateObjectTest {

    /** A user object as the server replies it; a null outcome means no hunt yet. */
    static JSONObject user(String outcome, int nextHornSecs) throws Exception {
        JSONObject lastActivity = new JSONObject()
                .put("class_name", "entry " + outcome).put("mouse", "Eel").put("points", 150).put("gold", 40)
                .put("thumbnail", "").put("damage_value", "1").put("damage_type", "Cheddar")
                .put("loot_items", new JSONObject().put("1", 1).put("2", 1));
        // bait_id is always 1 here, so a reply reads as out of bait only when a test nulls it
        // afterwards.
        JSONObject trap = new JSONObject().put("bait_id", 1)
                .put("last_activity", outcome == null ? new JSONArray() : lastActivity);
        return new JSONObject().put("next_activeturn_seconds", nextHornSecs)
                .put("passiveturn_timeout_timestamp", 0).put("trap", trap);
    }

    @Test
    public void everyOutcomeWordPicksItsResultCode() throws Exception {
        String[] words = {"catchsuccess", "catchsuccessloot", "catchsuccessprize", "attractionfailure",
                "attractionfailurestale", "catchfailure", "catchfailuredamage", "somethingelse"};
        // Each code lines up by index with its word, and an unrecognised word gives 0;
        // catchfailure is 6 and attractionfailurestale is 7, so the codes do not follow the list
        // order.
        int[] codes = {1, 2, 3, 5, 7, 6, 8, 0};
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], codes[i], new WidgetStateObject(user(words[i], 900)).huntResultCode);
        }
    }

    @Test
    public void repliesBecomeStatesAndErrors() throws Exception {
        WidgetStateObject countdown = new WidgetStateObject(user("catchsuccessloot", 600));
        assertEquals(WidgetStateObject.HORN_COUNTDOWN_OR_RESULT, countdown.state);
        // One second of drift is allowed between building the reply and reading the remaining
        // wait.
        assertTrue(Math.abs(countdown.getSecsUntilNextHorn() - 600) <= 1);
        assertEquals(2, countdown.numLootItems);
        // getN supplies the article ending for the mouse name: for Eel it gives "n", making "an".
        assertEquals("an", "a" + countdown.getN());
        // A zero wait, or no hunt yet even with 600 s still to go, both mean the horn is ready.
        assertEquals(WidgetStateObject.HORN_READY, new WidgetStateObject(user("catchsuccess", 0)).state);
        assertEquals(WidgetStateObject.HORN_READY, new WidgetStateObject(user(null, 600)).state);

        // A failed turn still wraps the user object, and with bait left it shows the countdown or
        // result.
        JSONObject failedTurn = new JSONObject().put("success", false).put("user", user("catchfailure", 600));
        assertEquals(WidgetStateObject.HORN_COUNTDOWN_OR_RESULT, new WidgetStateObject(failedTurn).state);
        // Nulling bait_id turns the same failed turn into state 0 with the out-of-bait message.
        failedTurn.getJSONObject("user").getJSONObject("trap").put("bait_id", JSONObject.NULL);
        WidgetStateObject outOfBait = new WidgetStateObject(failedTurn);
        assertEquals(0, outOfBait.state);
        assertEquals("Out of bait!", outOfBait.errorMessage);

        // An error object puts its code into the message, sets an expiry later than now and leaves
        // the mouse fields null; code 30 gets its own tap-for-info text instead.
        WidgetStateObject error = new WidgetStateObject(new JSONObject().put("error", new JSONObject().put("code", 42)));
        assertEquals("(err #42)", error.errorMessage);
        assertTrue(error.errorExpireTimeSecs > WidgetService.currentTimeSecs());
        assertNull(error.mouseName);
        assertEquals("(tap for info)",
                new WidgetStateObject(new JSONObject().put("error", new JSONObject().put("code", 30))).errorMessage);
    }
}
