/*
 * Mutable holder of camera properties; every field is 0 until assigned.
 */
package com.fenverio.endoscope.data;

public class DeviceCamera {

    public int type;
    public int width;
    public int height;
    public int fps;
    public int format;
}
