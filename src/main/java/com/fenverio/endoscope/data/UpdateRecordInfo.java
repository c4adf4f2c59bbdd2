/*
 * Mutable record pairing a network SSID and a version string with an update status.
 */
package com.fenverio.endoscope.data;

public class UpdateRecordInfo {
    static public final int UPDATE_STATUS_UPDATING = 0x01;
    static public final int UPDATE_STATUS_UPDATED = 0x02;

    public String ssid;
    public String version;
    public int status;

    public UpdateRecordInfo(String ssid, String version, int status) {
        this.ssid = ssid;
        this.version = version;
        this.status = status;
    }

    /**
     * Leaves ssid and version null and status 0, which matches neither status constant.
     */
    public UpdateRecordInfo() {
    }
}
