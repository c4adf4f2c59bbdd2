/*
 * Scans for access points and joins them through the WifiManager.
 */
package com.fenverio.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiAdmin {
    private final WifiManager wifiManager;
    private ArrayList<ScanResult> apList = new ArrayList<ScanResult>();

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
    }

    /** Takes the results of the last scan and starts the next one. */
    public void refresh() {
        List<ScanResult> results = wifiManager.getScanResults();
        apList = results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
        wifiManager.startScan();
    }

    public ArrayList<ScanResult> getAPList() {
        return apList;
    }

    /** Adds the WPA network ssid with that password and joins it. */
    public boolean connect(String password, String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }
}
