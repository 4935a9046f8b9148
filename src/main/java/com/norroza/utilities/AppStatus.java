/*
 * Reports whether the device has a usable network connection, through one shared instance that
 * keeps the application context in a static field. getInstance must be called before isOnline,
 * since isOnline reads that context.
 */
package com.norroza.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.norroza.application.NorrozaApplication;

public class AppStatus extends NorrozaApplication {

    private static String TAG = AppStatus.class.getSimpleName();
    private static AppStatus instance = new AppStatus();
    static Context context;
    ConnectivityManager connectivityManager;
    NetworkInfo wifiInfo, mobileInfo;
    boolean connected = false;

    public static AppStatus getInstance(Context ctx) {
        // Storing the application context rather than the caller's context keeps the static field
        // from holding a screen.
        context = ctx.getApplicationContext();
        return instance;
    }

    public boolean isOnline(View v) {
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Online means an active network exists and reports both available and connected; with
            // no active network the result is false.
            connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
            NorrozaApplication.log_i(TAG, "isOnline: " + connected);
        } catch (Exception e) {
            NorrozaApplication.log_i(TAG , "CheckConnectivity Exception: " + e.toString());
        }

        // If the check throws, the value from the previous call is returned, or false if no check
        // has yet succeeded.
        return connected;
    }
}
