/*
 * Static helpers that query Android system services for network and location availability. The
 * connectivity checks read ConnectivityManager network info, either per transport or for the
 * active network. The location checks search the allowed-providers setting string for a provider
 * name, and isLocationAllowed combines the GPS and network checks. No state is kept between calls.
 */
package com.velveria.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class Connection {

    /**
     * Returns true if Wi-Fi or mobile data is connected or still connecting, so a network that is
     * coming up counts as connected.
     */
    public static boolean checkConnectionState(Context context) {
        boolean connected = false;

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = conMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null for a transport the device lacks; the mobile check below
        // treats null as not connected.
        NetworkInfo mobileNetwork = conMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiNetwork.isConnectedOrConnecting()
                || (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting())) {
            connected = true;
        }

        return connected;
    }

    public static boolean checkWiFiConnectionState(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .isConnectedOrConnecting();
    }

    public static boolean checkUMTSConnectionState(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobileNetwork != null && mobileNetwork.isConnectedOrConnecting();
    }

    public static boolean getGPSStatus(Context context) {
        boolean result = false;
        try {
            // The setting is a comma-separated list of enabled location provider names; a null
            // value is read as empty and gives false, and any exception is logged and also yields
            // false.
            String allowedLocationProviders = Settings.System.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (allowedLocationProviders == null) {
                allowedLocationProviders = "";
            }
            result = allowedLocationProviders.contains(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean getNetworkStatus(Context context) {
        boolean result = false;
        try {
            String allowedLocationProviders = Settings.System.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (allowedLocationProviders == null) {
                allowedLocationProviders = "";
            }
            // Same lookup as getGPSStatus, but for the network provider name.
            result = allowedLocationProviders.contains(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean isLocationAllowed(Context context) {
        // True when at least one of the GPS or network providers is enabled.
        return (Connection.getGPSStatus(context) || Connection.getNetworkStatus(context));
    }

    public static boolean isOnline(Context context) {
        boolean result = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only the currently active network is checked; null means there is no default
            // network, so the method returns false.
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnectedOrConnecting()) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
