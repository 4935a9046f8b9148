/*
 * Wraps the system connectivity service to take a snapshot of the active network and answer
 * questions about it. Every getter reads the cached snapshot, so getActiveNetworkInfo must be
 * called first, and again whenever a fresh view is needed. Until then, or when no network is
 * active, the getters report an empty type name, DISCONNECTED and false.
 */
package com.norroza.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkStateManager {

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    /**
     * The context is used only to fetch the service; it is not kept.
     */
    public NetWorkStateManager(Context context)
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    public void getActiveNetworkInfo()
    {
        // This is null when no network is active, and the getters below then report
        // not connected.
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }
    public String getTypeName()
    {
        return  networkInfo == null ? "" : networkInfo.getTypeName();
    }
    public String  getState()
    {
        return networkInfo == null ? NetworkInfo.State.DISCONNECTED.toString() : networkInfo.getState().toString();
    }
    public boolean isAvailable()
    {
        return networkInfo != null && networkInfo.isAvailable();
    }
    public boolean isConnected()
    {
        return networkInfo != null && networkInfo.isConnected();
    }
    public boolean isConnectedOrConnecting()
    {
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    public boolean isFailover()
    {
        return networkInfo != null && networkInfo.isFailover();
    }
    public boolean isRoaming()
    {
        return networkInfo != null && networkInfo.isRoaming();
    }
}
