/*
 * Turns a connectivity-change broadcast into an app-level "InternetStatus" broadcast whose
 * "status" extra is "connected" or "disconnected". The two checks are independent, so one intent
 * may send both broadcasts, only one, or neither.
 */
package com.privalio.gpstracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("app", "Network connectivity change");
        if (intent.getExtras() != null) {
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                Log.e("app", "Network " + ni.getTypeName() + " connected");
                Intent i = new Intent("InternetStatus");
                i.putExtra("status", "connected");
                context.sendBroadcast(i);
            }
        }
        // Reads the no-connectivity flag, which defaults to false when the extra is absent, so
        // only an explicit loss of connection sends the disconnected status.
        if (intent.getExtras() != null
                && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            Log.e("app", "There's no network connectivity");
            Intent i = new Intent("InternetStatus");
            i.putExtra("status", "disconnected");
            context.sendBroadcast(i);
        }
    }
}
