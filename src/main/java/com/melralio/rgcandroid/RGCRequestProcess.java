/*
 * Sends one tracking event with its data on a worker thread and keeps it for later when sending
 * fails. run first probes the tracker's status URL, and if that fails only the event name is
 * stored through RGCTrackingSDK. Otherwise it builds a form body from the event data, appends
 * every previously stored event as _p[key]=name pairs, and sends it to the track URL built from
 * the app id and event name. A thrown send or a non-2xx answer then puts the read stored events
 * back and stores this event too.
 */
package com.melralio.rgcandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutionException;

class RGCRequestProcess implements Runnable {
    private final String LOG_TAG_DEBUG = "RGC_RP_DEBUG";
    private final String LOG_TAG_ERROR = "RGC_RP_ERROR";

    private String               _event   = null;
    private Map<String, String>  _data    = null;
    private Context              _context = null;

    public RGCRequestProcess(String event, Map<String, String> data, Context context) {
        _event   = event;
        _data    = data;
        _context = context;
    }

    @Override
    public void run() {
        // The probe blocks this thread until the status request ends.
        boolean isNetworkAvailable = _isNetworkAvailable(_context);
        StringBuilder POSTString;
        Map<String, String> dataFromGarbage;

        if (!isNetworkAvailable) {
            // With no usable network only the event name is kept; the data map for this send is
            // not stored.
            Log.d(LOG_TAG_DEBUG, "Network is down");
            RGCTrackingSDK.getInstance().storeEventForFurtherSend(_event, _context);
            return ;
        }

        Log.d(LOG_TAG_DEBUG, "Starting send data operation");
        try {
            POSTString = _formPOSTString(_data);

            // Stored events are removed from the store as they are read. A failed send puts them
            // back.
            dataFromGarbage = RGCTrackingSDK.getInstance()
                    .getPreviouslyStoredEvents(_context);

            if (dataFromGarbage != null && !dataFromGarbage.isEmpty()) {
                POSTString.append(_formPOSTString(dataFromGarbage, false, "_p"));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG_ERROR, "Can't continue with empty POST data for send operation", e);
            return ;
        }

        // The app id is filled by the SDK's _init, which the send methods run before creating this
        // process.
        String app = RGCTrackingSDK.getInstance().getApp();
        if (app.isEmpty()) {
            Log.e(LOG_TAG_ERROR, "Can't continue with empty application id");
            return ;
        }

        RGCRequestResult result = null;
        try {
            // execute(...).get() blocks this thread until the task's result is ready.
            result = new RGCConnectionTask().execute(
                    _tracker("https://tracker.example/track/_app_/_event_")
                            .replace("_app_", app).replace("_event_", _event),
                    POSTString.toString()
            ).get();
        } catch (ExecutionException e) {
            Log.e(LOG_TAG_ERROR, "Async execution was failed", e);
            _storeForFurtherSend(dataFromGarbage);
            return ;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG_ERROR, "Async was interrupted", e);
            _storeForFurtherSend(dataFromGarbage);
            return ;
        } catch (Exception e) {
            Log.e(LOG_TAG_ERROR, "Async was failed", e);
            _storeForFurtherSend(dataFromGarbage);
            return ;
        }

        // The task returns null on any connection failure. Then, as on a status other than 2xx,
        // the event name and the stored events that went with it are stored again.
        if (result == null || result.getStatus() < 200 || result.getStatus() > 299) {
            Log.d(LOG_TAG_DEBUG, "Request was failed, trying to save event for further send");
            _storeForFurtherSend(dataFromGarbage);
        }
        Log.d(LOG_TAG_DEBUG, "Package was successfully added to the delivery queue");
    }

    private boolean _isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isActiveNetwork = false;

        Log.d(LOG_TAG_DEBUG, "Checking activeNetwork connection");

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            try {
                // The third param "1" asks the task to close the connection after the probe.
                String URL = _tracker("https://tracker.example/android-get-status");
                RGCRequestResult result = new RGCConnectionTask().execute(
                        URL, "", "1").get();

                // Any answered request counts, e.g. 404 or 500 as well as 200; only a thrown
                // exception, a null result included, makes the network count as down.
                if (result.getStatus() >= 200) {
                    isActiveNetwork = true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG_ERROR, "Execution of AsyncTask failed", e);
                isActiveNetwork = false;
            }
        } else {
            Log.d(LOG_TAG_DEBUG, "Can't find activeNetwork connection");
        }

        return isActiveNetwork;
    }

    /**
     * The system property RT_TRACKER, e.g. http://127.0.0.1:8080, takes the place of the url's
     * scheme and host. Unset, the url stays as it is.
     */
    private String _tracker(String url) {
        String tracker = System.getProperty("RT_TRACKER");
        return tracker == null ? url : tracker + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /** Stores this event, and puts back the stored events that went into its request. */
    private void _storeForFurtherSend(Map<String, String> dataFromGarbage) {
        // null means the store was empty when read, so there is nothing to put back.
        if (dataFromGarbage != null) {
            RGCTrackingSDK.getInstance().restoreEvents(dataFromGarbage, _context);
        }
        RGCTrackingSDK.getInstance().storeEventForFurtherSend(_event, _context);
    }

    private StringBuilder _formPOSTString(Map<String, String> data) throws UnsupportedEncodingException {
        return this._formPOSTString(data, true, "");
    }

    /**
     * Encodes each entry as key=value with URL encoding in UTF-8, and a non-empty multi wraps each
     * key as multi[key]. With spacer true the first pair has no leading '&'; with spacer false
     * every pair gets one, so the result can be appended to an existing body. E.g. {k=open} with
     * multi "_p" gives "&_p[k]=open", and {a=1} with spacer true gives "a=1".
     */
    private StringBuilder _formPOSTString(Map<String, String> data, Boolean spacer, String multi) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (result.length() != 0 || !spacer) {
                result.append("&");
            }

            if (!multi.isEmpty()) {
                result.append(URLEncoder.encode(multi, "UTF-8")).append("[")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("]");
            } else {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            }

            // A null value is sent as the text "null".
            result.append("=")
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        return result;
    }
}
