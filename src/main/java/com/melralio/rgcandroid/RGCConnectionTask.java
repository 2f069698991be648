/*
 * Performs one HTTP request off the calling thread and wraps the outcome in an RGCRequestResult.
 * The params are a URL, an optional form body that switches the request to POST, and an optional
 * flag asking for the connection to be closed. It returns null when no URL is given or when any
 * exception occurs, so callers must check for null as well as the status.
 */
package com.melralio.rgcandroid;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

class RGCConnectionTask extends AsyncTask<String, Void, RGCRequestResult> {
    private String LOG_TAG_DEBUG = "RGC_RH_DEBUG";
    private String LOG_TAG_ERROR = "RGC_RH_ERROR";

    @Override
    protected RGCRequestResult doInBackground(String... params) {
        if (params.length == 0) {
            Log.e(LOG_TAG_ERROR, "Params has zero values");
            return null;
        }

        String   URL   = params[0];
        // A missing or empty second param leaves the body empty, which selects GET below.
        String   POST  = params.length > 1 && !params[1].isEmpty() ? params[1] : "";
        // any non-empty third param asks to close the connection after the request
        boolean  close = params.length > 2 && !params[2].isEmpty();

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();

            if (close) {
                connection.setRequestProperty("Connection", "close");
            }

            connection.setConnectTimeout(3000);
            Log.d(LOG_TAG_DEBUG, "URL is " + URL);

            if (!POST.isEmpty()) {
                Log.d(LOG_TAG_DEBUG, "post params are " + POST);
                connection.setDoOutput(true);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", Integer.toString(POST.length()));
                connection.connect();
                OutputStreamWriter w = new OutputStreamWriter(connection.getOutputStream());
                w.write(POST);
                w.close();
            } else {
                connection.setRequestMethod("GET");
            }

            Log.d(LOG_TAG_DEBUG, "Trying to initiate connection");
            // getResponseMessage() sends the request if it has not gone yet and returns the status
            // reason text, e.g. "OK" for 200, which init then inspects.
            String responce = connection.getResponseMessage();
            RGCRequestResult result = new RGCRequestResult();
            result.init(connection, responce);

            return result;
        } catch (IOException e) {
            Log.e(LOG_TAG_ERROR, "Checking of internet connection was failed", e);
        } catch (Exception e) {
            Log.e(LOG_TAG_ERROR, "Could not connect to the Tracker Server", e);
        }
        return null;
    }
}
