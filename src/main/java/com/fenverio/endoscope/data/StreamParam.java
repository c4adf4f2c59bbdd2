/*
 * Mutable holder of stream width, height and frame rate; all start at 0.
 */
package com.fenverio.endoscope.data;

public class StreamParam {

    public int width;
    public int height;
    public int fps;

}
