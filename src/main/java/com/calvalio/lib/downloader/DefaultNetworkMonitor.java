/*
 * Tracks the device's active network and tells registered listeners when it changes. A single
 * eager instance is registered by init() as a receiver for CONNECTIVITY_ACTION. The query methods
 * read a cached NetworkInfo that is filled lazily from ConnectivityManager. onReceive clears that
 * cache, fetches it again, reports a network_change event and passes the new network code to every
 * listener.
 */
package com.calvalio.lib.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvalio.lib.downloader.internal.DownloadRuntime;
import com.calvalio.lib.downloader.internal.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DefaultNetworkMonitor extends BroadcastReceiver implements Download.NetworkMonitor {
    /**
     * Created at class load; with the constructor private, getInstance() is the way to reach it.
     */
    private static DefaultNetworkMonitor mInstance = new DefaultNetworkMonitor();
    private ConnectivityManager connectivityManager;
    /**
     * CopyOnWriteArrayList lets onReceive iterate while other threads register or unregister,
     * without a ConcurrentModificationException.
     */
    private List<Function1<? super Integer, Unit>> listeners = new CopyOnWriteArrayList<>();
    private NetworkInfo mNetworkInfo;

    public static DefaultNetworkMonitor getInstance() {
        return mInstance;
    }

    private DefaultNetworkMonitor() {
    }

    /**
     * Until this runs, connectivityManager is null and the cache stays empty, so every query
     * reports no connectivity or false.
     */
    public void init(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Queries only when the cache is empty, so a value stays until onReceive resets it; a null
     * result lets the next call try again.
     */
    private void checkNetworkInfo() {
        if (this.mNetworkInfo == null && this.connectivityManager != null) {
            this.mNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        }
    }

    @Override
    public int getNetwork() {
        checkNetworkInfo();
        if (this.mNetworkInfo != null) {
            if (this.mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NET_WIFI;
            }
            if (this.mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NET_MOBILE;
            }
        }
        // Any other type, such as ethernet, and a missing NetworkInfo both map to
        // NET_NO_CONNECTIVITY.
        return NET_NO_CONNECTIVITY;
    }

    @Override
    public boolean isConnected() {
        checkNetworkInfo();
        if (this.mNetworkInfo != null) {
            return this.mNetworkInfo.isConnected();
        }
        return false;
    }

    @Override
    public boolean isMobileActive() {
        checkNetworkInfo();
        return this.mNetworkInfo != null && this.mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public boolean isWifiActive() {
        checkNetworkInfo();
        return this.mNetworkInfo != null && this.mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public void register(Function1<? super Integer, Unit> listener) {
        // Registering the same listener twice has no effect; equality follows the listener's
        // equals().
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void unregister(Function1<? super Integer, Unit> listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.get().debug("DefaultNetworkMonitor", "[NetstatReceiver][action]-->" + action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Map<String, String> map = new HashMap<>();
            map.put("on_receive_network_info", networkInfo == null ? "null" : networkInfo.toString());
            // Dropping the cache first forces checkNetworkInfo to fetch the state after the change
            // instead of returning the old value.
            this.mNetworkInfo = null;
            checkNetworkInfo();
            map.put("current_network_info", this.mNetworkInfo != null ? this.mNetworkInfo.toString() : "null");
            DownloadRuntime.INSTANCE.reportEvent("multi_file_download", "network_change", map);
            for (Function1<? super Integer, Unit> listener : this.listeners) {
                listener.invoke(getNetwork());
            }
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        checkNetworkInfo();
        return this.mNetworkInfo;
    }
}
