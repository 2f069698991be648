/*
 * Holds the HTTP status and, for some 200 answers, a JSON body for one request made by
 * RGCConnectionTask. The status stays 0 if reading it throws, which callers checking for 2xx treat
 * as a failure.
 */
package com.melralio.rgcandroid;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RGCRequestResult {
    private final String LOG_TAG_DEBUG = "RGC_RR_DEBUG";
    private final String LOG_TAG_ERROR = "RGC_RR_ERROR";

    private int _status       = 0;
    private JSONObject _response = null;

    RGCRequestResult() {
    }

    public void init(HttpURLConnection connection, String responce) {
        try {
            this._status = connection.getResponseCode();

            // Only a 200 whose text is neither empty nor "ok" in any case is parsed; a plain "OK"
            // leaves the response null.
            if (this._status == 200 && !responce.isEmpty() && !responce.equalsIgnoreCase("ok")) {
                Log.d(LOG_TAG_DEBUG, "Received response is " + responce);
                this._response = new JSONObject(responce);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG_ERROR, "Can't retrieve connection status", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG_ERROR, "Can't parse response as a JSON object", e);
        }

        Log.d(LOG_TAG_DEBUG, "Response initialized");
    }

    public void init(HttpURLConnection connection, JSONObject responce) {
        try {
            this._status = connection.getResponseCode();

            // length() counts the object's keys, so an empty object is not kept.
            if (this._status == 200 && responce.length() != 0) {
                this._response = responce;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG_ERROR, "Can't retrieve connection status", e);
        }

        Log.d(LOG_TAG_DEBUG, "Response initialized");
    }

    public int getStatus() {
        return _status;
    }

    public JSONObject getResponse() {
        return _response;
    }
}
