/*
 * Reports whether the device has an active network that is connected, asking Android's
 * ConnectivityManager through the application context. The mobile and Wi-Fi states are queried
 * only to build a debug log line and never change the result.
 */
package com.fenvivik.mobility.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvivik.mobility.helpers.GeoGuiceApplication;
import com.fenvivik.mobility.helpers.Logx;

public class DefaultConnectionService implements ConnectionService {
    @Override
    public boolean isNetworkAvailable() {

        boolean isNetworkAvailable;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) GeoGuiceApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getNetworkInfo returns null on a device without that network type, which is why both
        // results are null-checked below.
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        String activeNetworkMsg = "";
        String mobileNetworkMsg = "";
        String wifiNetworkMsg = "";

        // The network is available when there is an active network and it is connected.
        if (activeNetworkInfo == null) {
            isNetworkAvailable = false;
            activeNetworkMsg = "activeNetworkInfo is NULL";
        } else {
            // Only isConnected decides the result; for example, an active network that is
            // available but not connected returns false and logs "available & NOT connected".
            isNetworkAvailable = activeNetworkInfo.isConnected();
            activeNetworkMsg = "activeNetwork is ";
            activeNetworkMsg += activeNetworkInfo.isAvailable() ? "available" : "NOT available";
            activeNetworkMsg += " & ";
            activeNetworkMsg += activeNetworkInfo.isConnected() ? "connected" : "NOT connected";
        }

        if (mobileNetworkInfo == null) {
            mobileNetworkMsg = "mobileNetworkInfo is NULL";
        } else {
            mobileNetworkMsg = mobileNetworkInfo.isAvailable() ? "mobileNetwork is available" : "mobileNetwork is NOT available";
        }

        if (wifiNetworkInfo == null) {
            wifiNetworkMsg = "wifiNetworkInfo is NULL";
        } else {
            wifiNetworkMsg = wifiNetworkInfo.isAvailable() ? "wifiNetwork is available" : "wifiNetwork is NOT available";
        }

        // All three states are joined into a single log line with " | " between them.
        Logx.d("DefaultConnectionService", activeNetworkMsg + " | " + mobileNetworkMsg + " | " + wifiNetworkMsg);

        return isNetworkAvailable;
    }
}
