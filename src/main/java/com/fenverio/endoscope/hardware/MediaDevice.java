/*
 * Decides whether the phone's current Wi-Fi network is acceptable for this build by matching the
 * connected SSID against the compile-time build flavor.
 */
package com.fenverio.endoscope.hardware;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenverio.endoscope.BuildConfig;

public class MediaDevice {

    public Context m_context;

    public MediaDevice(Context context) {
        this.m_context = context;
    }

    /**
     * Returns false when the SSID contains the flavor name, when the flavor starts with FTR, or
     * when one of the SSID/flavor pairings below holds, and true otherwise. With flavor wifiFish,
     * the SSID "WIFICamera_01" loses its quotes, contains WIFICamera, sets isWifiFish and gives
     * false, while HomeNet matches nothing and gives true.
     */
    public boolean isWrongDevice() {
        WifiManager wifiManager = (WifiManager) m_context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // Android's WifiInfo.getSSID wraps UTF-8 names in double quotes, so one leading and one
        // trailing quote are removed before any matching.
        if (ssid.startsWith("\"")) {
            ssid = ssid.substring(1);
        }
        if (ssid.endsWith("\"")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }
        // This depends only on the flavor, so FTR flavors accept every SSID.
        Boolean isFTRTestDevice = BuildConfig.FLAVOR.startsWith("FTR");
        Boolean isOldBroadwifibox = ssid.contains("wifibox") && BuildConfig.FLAVOR.contains("wifibox");
        Boolean isOldBroadwifiboxUseInCustom = ssid.contains("wifibox") && BuildConfig.FLAVOR.startsWith("HiFi_endoscope");
        Boolean isWifiFish = (ssid.contains("WIFICamera") || ssid.contains("WIFIImage") || ssid.contains("wifibox")) && BuildConfig.FLAVOR.startsWith("wifiFish");
        Boolean isWifiCamera = (ssid.contains("WIFICamera") || ssid.contains("wifibox")) && BuildConfig.FLAVOR.startsWith("WIFICamera");
        boolean res = true;
        if (ssid.contains(BuildConfig.FLAVOR) ||
                isFTRTestDevice ||
                BuildConfig.FLAVOR.startsWith("FTR_upgradeApp") ||
                BuildConfig.FLAVOR.startsWith("FTR_testHardware") ||
                (ssid.startsWith("WIFI-MIGU") && BuildConfig.FLAVOR.startsWith("WIFIImage")) ||
                isOldBroadwifibox ||
                isOldBroadwifiboxUseInCustom ||
                isWifiFish ||
                isWifiCamera) {
            res = false;
        } else {
            res = true;
        }
        return res;
    }
}
