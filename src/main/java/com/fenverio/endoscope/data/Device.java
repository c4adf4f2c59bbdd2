/*
 * Mutable description of one device: protocol, IP and port are set at construction, while Wi-Fi
 * settings and camera details are filled in afterwards through the setters or directly, since
 * every field is public.
 */
package com.fenverio.endoscope.data;

public class Device {

    public static final int TRANS_MODE_RTSP = 1;
    public static final int TRANS_MODE_HTTP = 2;

    public static final int SPEEDMODE_FAST = 1;
    public static final int SPEEDMODE_SLOW = 2;

    public static final int DATAMODE_BUFFER = 1;
    public static final int DATAMODE_DIRECT = 2;

    public int proto;
    public String ip;
    public int port;
    public String wifiName;
    public String wifiPwd;
    public int wifiChannel;
    public DeviceCamera camera;
    /**
     * The constructor does not set transMode, so it stays 0, which is neither TRANS_MODE_RTSP nor
     * TRANS_MODE_HTTP, until assigned.
     */
    public int transMode;

    public Device(int proto, String ip, int port) {
        this.proto = proto;
        this.ip = ip;
        this.port = port;
    }

    public void setWifi(String ssid, String pwd, int channel) {
        this.wifiChannel = channel;
        this.wifiName = ssid;
        this.wifiPwd = pwd;
    }

    public void setCamera(DeviceCamera camera) {
        this.camera = camera;
    }
}
