/*
 * Checks that UserStateHandler accepts login JSON only when it has both sn_user_id and a non-null
 * login_token, and that the two-way byte transform gives back every byte value. Each parse case
 * gets its own handler from fresh(), so a field set by one case cannot leak into the next.
 */
package com.melvoto.android.mousehunt.widget;

import static com.melvoto.android.mousehunt.TestHost.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserStateHandlerTest {

    /**
     * Destroys the current singleton and asks for a new one, so any field set by an earlier parse
     * does not carry over into the next assertion.
     */
    private static UserStateHandler fresh() {
        UserStateHandler.getInstance(context()).invalidateAndDestroyInstance(context());
        return UserStateHandler.getInstance(context());
    }

    @Test
    public void loginJsonNeedsAUserIdAndALoginTokenAndKeepsDefaultsForNullSettings() {
        // A null string, text that is not JSON, and an object with no sn_user_id must each be
        // rejected.
        assertFalse(fresh().generateFromJSONString(null));
        assertFalse(fresh().generateFromJSONString("not json"));
        assertFalse(fresh().generateFromJSONString("{\"login_token\": \"t\"}"));
        UserStateHandler nullToken = fresh();
        // A JSON null login_token counts as missing, and the rejected parse must leave the handler
        // unconfigured.
        assertFalse(nullToken.generateFromJSONString("{\"sn_user_id\": 7, \"login_token\": null}"));
        assertFalse(nullToken.isConfigured());

        UserStateHandler ush = fresh();
        // A null notifications value leaves notificationsEnabled false, and the post parameters
        // are built from the token plus the fixed Widget:Android client id.
        assertTrue(ush.generateFromJSONString("{\"sn_user_id\": 7, \"login_token\": \"t\", \"notifications\": null}"));
        assertFalse(ush.notificationsEnabled);
        assertEquals("login_token=t&client_id=Widget:Android", ush.postParamsString);
        assertTrue(ush.isConfigured());
    }

    @Test
    public void obfuscationRoundTripsEveryByte() {
        // All 256 byte values are used, so every possible input byte must survive the round trip;
        // the transformed array is one byte longer than its input.
        byte[] plain = new byte[256];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        byte[] hidden = SimpleStringObfuscator.obfuscate(plain);
        assertEquals(plain.length + 1, hidden.length);
        assertArrayEquals(plain, SimpleStringObfuscator.deobfuscate(hidden));
        byte[] login = "{\"login_token\": \"t\"}".getBytes(StandardCharsets.UTF_8);
        // ISO-8859-1 maps each byte to exactly one char, so the key name could only be found here
        // if it passed through unchanged.
        assertFalse(new String(SimpleStringObfuscator.obfuscate(login), StandardCharsets.ISO_8859_1).contains("login_token"));
    }
}
