package com.melvoto.android.mousehunt.widget;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStateHandler
{
    // ===========================================================
    // Constants
    // ===========================================================
    public static final String CONFIG_FILE = "ush_config.dat";
    public static final String MODE_LOGIN_TOKEN = "l";

	// ===========================================================
	// Fields
	// ===========================================================
	private static UserStateHandler instance;
	/**
	 * Stays false unless accepted JSON sets it; WidgetService reads these flags when scheduling
	 * notifications.
	 */
	public boolean notificationsEnabled = false;
    public boolean inactiveNotificationsEnabled = false;
    /**
     * Form body built from the login token and sent by RESTClient; null means the user is not
     * configured.
     */
    public byte[] postParamBytes;
    public String postParamsString;
    /**
     * The exact JSON last accepted, kept for dumpToFile and for the comparison in
     * wasAlreadyConfiguredWith.
     */
    public String rawConfigInput;


    // ===========================================================
    // Constructors
    // ===========================================================
	private UserStateHandler()
	{
		super();
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
	public static UserStateHandler getInstance(Context ctx) {
        // The Context of the first caller decides which file is read. A missing file makes
        // openFileInput throw an IOException, which leaves an unconfigured instance cached.
        if(instance == null) {
            instance = new UserStateHandler();

            // Try to load in from file
            try (InputStream is = new BufferedInputStream(ctx.openFileInput(UserStateHandler.CONFIG_FILE)))
            {
                // The buffer is sized to the file's length on disk so it can hold the whole stored
                // record.
                byte[] buffer = new byte[(int)(new File(ctx.getFilesDir() + "/" + UserStateHandler.CONFIG_FILE).length())];
                is.read(buffer);
                byte[] deobfuscated = SimpleStringObfuscator.deobfuscate(buffer);
                // The boolean result is ignored, so JSON that is rejected still leaves the
                // instance cached, just unconfigured.
                instance.generateFromJSONString(new String(deobfuscated));
            }
            catch (IOException e)
            {
                // `instance` will just not be configured
            }
        }
        return instance;
    }


    // ===========================================================
    // Methods
    // ===========================================================
    public boolean generateFromJSONString(String jsonString) {

        if (jsonString == null)
            return false;

        try {
            JSONObject json = new JSONObject(jsonString);
            // sn_user_id must be present and non-null, though its value is never stored.
            if (!(json.has("sn_user_id") && (!json.isNull("sn_user_id"))))
                return false;
            // Fields are assigned as they are checked. A later failure, such as a missing
            // login_token or a JSONException, still leaves the earlier flags changed.
            if (isSafeToFetch(json, "notifications"))
                notificationsEnabled = json.getBoolean("notifications");
            if (isSafeToFetch(json, "inactive_notifications"))
                inactiveNotificationsEnabled = json.getBoolean("inactive_notifications");
            if (isSafeToFetch(json, "login_token")) {
                // For example, token abc gives login_token=abc&client_id=Widget:Android.
                postParamsString = "login_token=" + json.getString("login_token");
                postParamsString += "&client_id=Widget:Android";
                postParamBytes = postParamsString.getBytes();
                // rawConfigInput changes only on success, so dumpToFile always writes the last
                // accepted JSON.
                this.rawConfigInput = jsonString;

            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Other holders of the old object keep its state. Only later getInstance calls start fresh,
     * and they find no file.
     */
    public void invalidateAndDestroyInstance(Context ctx) {
        ctx.deleteFile(UserStateHandler.CONFIG_FILE);
        instance = null;
    }

    /**
     * Needs rawConfigInput set by a successful generateFromJSONString first. IOExceptions are
     * swallowed.
     */
    public void dumpToFile(Context ctx) {
        try (OutputStream os = new BufferedOutputStream(ctx.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE)))
        {
            os.write(SimpleStringObfuscator.obfuscate(rawConfigInput.getBytes()));
        }
        catch (IOException e)
        {
        }
    }

    public boolean isConfigured() {
        return (postParamBytes != null);
    }

    /**
     * Returns false when either side is null, so a first configuration never matches.
     */
    public boolean wasAlreadyConfiguredWith(String str) {
        if ((str != null) && (rawConfigInput != null))
            return rawConfigInput.equals(str);
        else
            return false;
    }

    private static boolean isSafeToFetch(JSONObject json, String name) {
        return (json.has(name) && !json.isNull(name));
    }



}
