/*
 * Runs HTTP requests off the main thread with AsyncTask and reports each outcome through a
 * Callback: success with the result, or error with an integer cause code. post sends the user's
 * stored form parameters from UserStateHandler as a POST to a path under BASE_URL and returns the
 * response text. fetchImage GETs a full URL and returns a decoded Bitmap. BASE_URL comes from the
 * mousehunt.api.url system property and falls back to the public API address.
 */
package com.melvoto.android.mousehunt.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class RESTClient {


    // ===========================================================
    // Fields
    // ===========================================================
    private static final String BASE_URL = System.getProperty("mousehunt.api.url", "https://www.mousehuntgame.com/api/");


    // ===========================================================
    // Interfaces & Private Classes
    // ===========================================================

    public interface Callback {
        /**
         * success receives a String from post and a Bitmap from fetchImage, so callers cast
         * according to which method they used.
         */
        public void success(Object data);
        public void error(int cause);
    }


    private static class FetchImageTask extends AsyncTask<Void, Void, Bitmap> {

        private String urlString;
        private Callback callback;
        /**
         * Stays 0 when the server answers 200 but the body does not decode into a bitmap, so
         * error(0) means the decode failed.
         */
        private int cause = 0;

        public FetchImageTask(String urlString, Callback callback) {
            super();
            this.urlString = urlString;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Void... unused) {
            HttpURLConnection conn = null;
            Bitmap bitmap = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                // Only a 200 reply is read; any other status yields no bitmap and error(101).
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } else {
                    cause = 101;
                }
            } catch (ProtocolException e) {
                cause = 202;
            } catch (IOException e) {
                cause = 203;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // onPostExecute runs on the main thread, so the callback can update views here.
            if (bm != null) {
                callback.success(bm);
            } else {
                callback.error(cause);
            }
        }

    }

    private static class FetchTask extends AsyncTask<Void, Void, String> {

        private String url;
        private Callback callback;
        private int cause = 0;
        /**
         * Supplies both the configured check and the request body; postParamBytes is read when the
         * task runs, not when it is built.
         */
        private UserStateHandler ush;
        
        public FetchTask(UserStateHandler ush, String path, Callback callback) {
            super();
            // path is appended as is, so callers include any trailing field list; with the default
            // base, path get/user/me/x gives .../api/get/user/me/x.
            this.url = BASE_URL + path;
            this.callback = callback;
            this.ush = ush;
        }

        /**
         * Reads the reply line by line and adds a newline after each line, so a two-line body a, b
         * becomes a\nb\n. The callbacks are invoked from this method rather than from
         * onPostExecute, which is empty.
         */
        @Override
        protected String doInBackground(Void... unused) {
            HttpURLConnection conn = null;
            String response = "";
            if (!ush.isConfigured()) {
                cause = 101;
            }
            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                // Content-Length is the byte count of the prepared form body, so it matches
                // exactly what is written below.
                conn.setRequestProperty("Content-Length", Integer.toString(ush.postParamBytes.length));
                OutputStream os = conn.getOutputStream();
                os.write(ush.postParamBytes);
                os.flush();
                os.close();
                BufferedReader reader;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else {
                    // A 400 sets cause 103, while other non-OK statuses keep whatever cause was
                    // set earlier. In each case the error body, if any, is read as the response.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST)
                        cause = 103;
                    // A reply without a body has no error stream, and the empty response reports the cause.
                    InputStream errorStream = conn.getErrorStream();
                    reader = new BufferedReader(errorStream == null ? new StringReader("") : new InputStreamReader(errorStream));
                }
                
                String line;
                while ((line = reader.readLine()) != null) {
                    response += line + "\n";
                }
                reader.close();
           } catch (ProtocolException e) {
                cause = 102;
            } catch (IOException e) {
                cause = 103;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            // success is called whenever at least one line was read, even from an error status.
            // With no lines, the response is still the initial empty string and error gets the
            // cause.
            if (response != "")
                callback.success(response);
            else
                callback.error(cause);
            return null;
        }

        @Override
        protected void onPostExecute(String response){
        }

    }


    // ===========================================================
    // Public Methods
    // ===========================================================

    @SuppressLint("NewApi")
    public static void post(UserStateHandler ush, String path, Callback callback) {
        // On Honeycomb and later the task goes to the thread pool so several posts can run at
        // once; plain execute() there would queue them one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new FetchTask(ush, path, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new FetchTask(ush, path, callback).execute();
    }

    /**
     * Uses plain execute(), so on newer platforms image fetches run one at a time on AsyncTask's
     * serial executor.
     */
    public static void fetchImage(String urlString, Callback callback) {
        new FetchImageTask(urlString, callback).execute();
    }

}
