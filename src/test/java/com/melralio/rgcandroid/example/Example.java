/*
 * Runs each public SDK call once against whichever tracker RT_TRACKER names, printing the device
 * id, Android version and user agent and then sending install, open and level_up events. The app
 * name "example" comes from meta-data set as in the tests, and the two refused sends show the
 * SDK's error messages.
 */
package com.melralio.rgcandroid.example;

import android.app.Application;
import android.os.Bundle;

import com.melralio.rgcandroid.RGCTrackingSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's part: calls each public job of the SDK. Run with the tracker stand-in started:
 * mvn test -Dtest=Example -DRT_TRACKER=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends Android log output to the console so the SDK's logging shows next to the printed
        // lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("RT_APP", "example");
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        RGCTrackingSDK sdk = RGCTrackingSDK.getInstance();
        System.out.println("device id: " + sdk.getMe(app));
        System.out.println("Android version: " + sdk.getAndroidVersion());
        System.out.println("user agent: " + sdk.getUserAgent(app));

        sdk.sendInstall(app);
        // The repeated install call is expected to send nothing, as installIsSentOnce checks.
        sdk.sendInstall(app);
        sdk.send("open", app);
        Map<String, String> data = new HashMap<>();
        data.put("level", "3");
        data.put("score", "120");
        sdk.send("level_up", data, app);

        // Both names throw: an empty name and install, which only sendInstall may send.
        for (String event : new String[] {"", "install"}) {
            try {
                sdk.send(event, app);
            } catch (Exception e) {
                System.out.println("refused \"" + event + "\": " + e.getMessage());
            }
        }

        // the sends run on threads of their own
        Thread.sleep(5000);
    }
}
