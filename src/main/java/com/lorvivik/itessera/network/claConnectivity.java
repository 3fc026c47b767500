package com.lorvivik.itessera.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stato della connettività: wifiStatus e mobileStatus sono true quando la rete attiva
 * di quel tipo è connessa.
 */
public class claConnectivity {

    public boolean wifiStatus;
    public boolean mobileStatus;

    public claConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rete = manager.getActiveNetworkInfo();
        // With no active network, or one that is not connected, both flags keep their default
        // false.
        if (rete != null && rete.isConnected()) {
            // At most one flag is true. An active network of any other type leaves both false.
            wifiStatus = rete.getType() == ConnectivityManager.TYPE_WIFI;
            mobileStatus = rete.getType() == ConnectivityManager.TYPE_MOBILE;
        }
    }
}
