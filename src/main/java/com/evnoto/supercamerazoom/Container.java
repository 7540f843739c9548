package com.evnoto.supercamerazoom;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;

public class Container
{
    // the running activity
    public static Activity currentActivity;
    // hit-counter address; the activity name is appended to it. Empty: no reporting.
    public static String hc = "";
    // the activity last reported
    public static String lastActivity = "";

    /**
     * Reports a visit of the activity to the hit counter with an HTTP GET, off the main thread.
     * Failures are ignored.
     */
    public static void doHC(final String activityName)
    {
        final String address = hc + activityName;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
                    con.getResponseCode();
                    con.disconnect();
                }
                catch (Exception ignored){}
            }
        }).start();
    }
}
