/*
 * Entry point of the tracking SDK: a single shared instance that sends events and keeps state in
 * two preference files. send and sendInstall run _init once to build default fields (OS release,
 * model, device id, user agent) and read the RT_APP id from the manifest, then start a thread
 * running RGCRequestProcess. RT_CONST holds values kept across launches: user agent, device id and
 * the install flag. RT_GARBAGE holds unsent event names keyed by store time, which
 * RGCRequestProcess reads, removes and on failure puts back through the methods below.
 */
package com.melralio.rgcandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class RGCTrackingSDK {
    private static String LOG_TAG_DEBUG = "RGC_DEBUG";
    private static String LOG_TAG_ERROR = "RGC_ERROR";

    private String _me     = "";
    private String _app    = "";
    /**
     * Built once by _init and shared by every request; null means init has not run yet.
     */
    private Map<String, String> _default = null;

    private final String _prefGarbageName = "RT_GARBAGE";
    private final String _prefConstName   = "RT_CONST";

    private RGCTrackingSDK() {

    }

    public static RGCTrackingSDK getInstance() {
        return InstanceHolder.instance;
    }

    public String getMe (Context context) {
        // The id is cached in memory after the first read from preferences or the device.
        if (_me.isEmpty()) {
            _me = _identifyMe(context);
        }

        return _me;
    }

    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getUserAgent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(_prefConstName, Context.MODE_PRIVATE);
        String agent = preferences.getString("RT_UA", "");

        // The agent is computed once and then served from RT_UA.
        if (agent.equalsIgnoreCase("") || agent.isEmpty()) {
            int version = Build.VERSION.SDK_INT;

            // Below API 17 there is no static default agent, so a WebView is built to read it; a
            // thread with no Looper gets one prepared first.
            if (version >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                agent = WebSettings.getDefaultUserAgent(context);
            } else {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                WebView w = new WebView(context);
                WebSettings s = w.getSettings();
                agent = s.getUserAgentString();
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("RT_UA", agent);
            editor.apply();
        }

        return agent;
    }

    public void sendInstall(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(_prefConstName, Context.MODE_PRIVATE);
        Boolean isSentInstall = preferences.getBoolean("RT_INSTALL", false);

        // Once RT_INSTALL is set, later calls return without sending.
        if (isSentInstall) {
            Log.d(LOG_TAG_DEBUG, "Install has already sent");
            return ;
        }

        try {
            this._init(context);
            RGCRequestProcess request = new RGCRequestProcess("install", this._default, context);
            new Thread(request).start();
        } catch (Exception e) {
            Log.e(LOG_TAG_ERROR, "Something went wrong during send operation", e);
            throw new Exception("Send request failed", e);
        }

        // The flag is set once the thread has started, before the server answers; if that request
        // fails, RGCRequestProcess keeps "install" in the store, to go out as a stored event with
        // a later send.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("RT_INSTALL", true);
        editor.apply();
    }

    public void send(String withEvent, Context context) throws Exception {
        // equalsIgnoreCase("") is true only for the empty string.
        if (withEvent.equalsIgnoreCase("")) {
            throw new Exception("Can't send with empty 'withEvent' param");
        }

        // Any case of "install", e.g. "Install", is refused here so the one-time flag in
        // sendInstall is not bypassed.
        if (withEvent.equalsIgnoreCase("install")) {
            throw new Exception("Install event should be send with 'sendInstall()' method");
        }

        try {
            this._init(context);
            RGCRequestProcess request = new RGCRequestProcess(withEvent, this._default, context);
            new Thread(request).start();
        } catch (Exception e) {
            Log.e(LOG_TAG_ERROR, "Something went wrong during send operation", e);
            throw new Exception("Send request failed", e);
        }
    }

    public void send(String withEvent, Map<String, String> withData, Context context) throws Exception {
        if (withEvent.equalsIgnoreCase("")) {
            throw new Exception("Can't send with empty 'withEvent' param");
        }

        if (withEvent.equalsIgnoreCase("install")) {
            throw new Exception("Install event should be send with 'sendInstall()' method");
        }

        try {
            this._init(context);

            // An empty map falls back to the shared defaults.
            if (withData.isEmpty()) {
                RGCRequestProcess request = new RGCRequestProcess(withEvent, this._default, context);
                new Thread(request).start();
            } else {
                // Defaults are copied into the caller's own map, overwriting any caller key with
                // the same name such as "ua".
                for (Map.Entry<String, String> entry : this._default.entrySet()) {
                    withData.put(entry.getKey(), entry.getValue());
                }

                RGCRequestProcess request = new RGCRequestProcess(withEvent, withData, context);
                new Thread(request).start();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG_ERROR, "Something went wrong during send operation", e);
            throw new Exception("Send request failed", e);
        }
    }

    /**
     * Empty until _init has read RT_APP.
     */
    protected String getApp() {
        return this._app;
    }

    /**
     * The key is the current time to the second. A second event stored in the same second gets the
     * time and a number, e.g. "... +0000 2", so it does not replace the first.
     */
    protected synchronized void storeEventForFurtherSend (String event, Context _context) {
        SharedPreferences preferences = _context.getSharedPreferences(_prefGarbageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z", Locale.US);

        editor.putString(_freeKey(preferences, dateFormat.format(calendar.getTime())), event);
        editor.apply();
    }

    /** Puts events read by getPreviouslyStoredEvents back in the store, as their send failed. */
    protected synchronized void restoreEvents(Map<String, String> events, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(_prefGarbageName, Context.MODE_PRIVATE);

        for (Map.Entry<String, String> entry : events.entrySet()) {
            // Each key is applied before the next is picked, so _freeKey sees it: if key T is
            // taken, a restored T becomes T 2, and a restored T 2 then becomes T 3.
            preferences.edit().putString(_freeKey(preferences, entry.getKey()), entry.getValue()).apply();
        }
    }

    /**
     * Returns time if unused, otherwise the first of "time 2", "time 3" and so on not yet in the
     * store.
     */
    private String _freeKey(SharedPreferences preferences, String time) {
        String key = time;
        for (int i = 2; preferences.contains(key); i++) {
            key = time + " " + i;
        }
        return key;
    }

    protected Map<String, String> getPreviouslyStoredEvents(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(_prefGarbageName, Context.MODE_PRIVATE);
        Map<String, ?> map = preferences.getAll();

        // null, not an empty map, signals an empty store; callers check for null.
        if (map.isEmpty()) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();
        SharedPreferences.Editor editor = preferences.edit();

        // All keys read are removed in one apply, so a later read does not return them again
        // unless they are restored.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
            editor.remove(entry.getKey());
        }

        editor.apply();

        return result;
    }

    private synchronized void _init(Context context) throws Resources.NotFoundException, PackageManager.NameNotFoundException {
        // Once _default is set, calls return at once and the fields below are not read again.
        if (this._default != null) {
            return ;
        }

        if (_me.isEmpty()) {
            this._me = this._identifyMe(context);
        }

        this._default = new HashMap<String, String>();
        this._default.put("_o", Build.VERSION.RELEASE);
        this._default.put("_n", Build.MODEL);
        this._default.put("_i", this._me);
        this._default.put("ua", this.getUserAgent(context));

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = packageManager.getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA
        );
        // info.metaData holds the manifest meta-data entries; a non-string value such as a number
        // is turned into its text.
        this._app = info.metaData.get("RT_APP") == null ? "" : String.valueOf(info.metaData.get("RT_APP"));

        if (this._app.isEmpty()) {
            // send and sendInstall wrap this in their "Send request failed" exception.
            throw new Resources.NotFoundException(
                    "RT_APP should be in the main manifest file and has non-empty string"
            );
        }

        Log.d(LOG_TAG_DEBUG, "Init completed successfully");
    }

    /**
     * The id is kept under RT_ME so it stays the same across launches. A random UUID is used when
     * reading the network interfaces throws or wlan0 has no address.
     */
    private String _identifyMe(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(_prefConstName, Context.MODE_PRIVATE);
        String me = preferences.getString("RT_ME", "");

        if (!me.isEmpty()) {
            return me;
        }

        String id = "";
        try {
            id = _retrieveID();
        } catch (Exception e) {
            id = UUID.randomUUID().toString();
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("RT_ME", id);
        editor.apply();

        return id;
    }

    /**
     * Returns the wlan0 hardware address as colon-separated upper-case hex, e.g. bytes 0x0A, 0xFF
     * give "0A:FF". Throws when wlan0 has no address.
     */
    private String _retrieveID() throws SocketException {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        // MAC address is read from the wlan0 interface of the device
        for (NetworkInterface ntInf : interfaces) {
            if (ntInf.getName().equalsIgnoreCase("wlan0")) {
                byte[] macBytes = ntInf.getHardwareAddress();
                if (macBytes == null) {
                    throw new SocketException("wlan0 has no hardware address");
                }

                StringBuilder MAC = new StringBuilder();
                for (byte b : macBytes) {
                    if (MAC.length() > 0) {
                        MAC.append(':');
                    }
                    MAC.append(String.format("%02X", b));
                }

                return MAC.toString();
            }
        }

        // With no interface named wlan0 this fixed text is returned and stored as the device id.
        return "android_id";
    }

    /**
     * The nested class is initialized on the first getInstance call, and class initialization runs
     * once and is thread-safe, so every caller gets the same instance.
     */
    private static class InstanceHolder {
        public static final RGCTrackingSDK instance = new RGCTrackingSDK();
    }
}
