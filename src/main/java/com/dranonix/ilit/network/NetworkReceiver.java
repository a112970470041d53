/*
 * Tells a listener whether the device has working internet each time a connectivity broadcast
 * arrives. onReceive reads the active network; with none connected it reports false at once on the
 * broadcast thread. Otherwise it records in static flags whether the network is Wi-Fi or mobile
 * and starts a ReachabilityProbe thread, which requests a status URL through isURLReachable and
 * reports from that thread. The flags are static, so every receiver instance and probe reads and
 * writes the same pair.
 */
package com.dranonix.ilit.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Set by onReceive and cleared by a failed probe or a broadcast with no connected network.
     */
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;
    private NetworkInfoListener listener;
    private Handler handler;
    /**
     * The listener runs on this probe thread, not the thread that received the broadcast.
     */
    private class ReachabilityProbe extends Thread {
        // What the broadcast that started this probe found, so that another probe does not change it.
        private final boolean connected = wifiConnected || mobileConnected;

        public void run() {
            super.run();
            // Gives this thread a looper so the listener can create Handlers on it.
            Looper.prepare();
            boolean status = isURLReachable();
            // If the probe succeeds, the network this broadcast found is reported. If it fails,
            // both flags are cleared, so a connected network with no internet reports false.
            if(status) {
                listener.onNetworkStateChanges(connected);
            }else {
                wifiConnected = false;
                mobileConnected = false;
                listener.onNetworkStateChanges(wifiConnected || mobileConnected);
            }
            // The looper runs what the listener posted to it, then ends, and the thread with it.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    private Context context;
    public NetworkReceiver(Context context, NetworkInfoListener listener) {
        this.listener = listener;
        // Binds to the constructing thread's looper, so the receiver must be built on a thread
        // that has one.
        handler = new Handler();
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //Network info
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, leaves both
            // flags false, so its probe reports false even when the request succeeds.
            wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            ReachabilityProbe probe = new ReachabilityProbe();
            probe.start();
        }else {
            wifiConnected = false;
            mobileConnected = false;
            // Called synchronously on the thread delivering the broadcast, with no probe.
            listener.onNetworkStateChanges(wifiConnected || mobileConnected);
        }
    }

    public interface NetworkInfoListener {
        void onNetworkStateChanges(boolean state);
    }

    /**
     * Blocks the calling thread on the network. Only HTTP 200 counts; any other status, a thrown
     * exception or no connected network gives false.
     */
    public boolean isURLReachable() {
        boolean success = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                // The target comes from the "ilit.server" system property, with a built-in
                // default; only the connect timeout (60 s) is set.
                URL url = new URL(System.getProperty("ilit.server", "https://status-api.example/"));
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(60000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    success = true;
                }
                urlc.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

}
