/*
 * What the connected camera announced of itself: board code and version, custom id, the current
 * picture and Wi-Fi channel, and its sources, each a map from picture format to resolutions.
 */
package com.fenverio.endoscope.data;

import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.utils.to;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CameraParam {

    public static class StreamParamList extends ArrayList<StreamParam> {
    }

    /** Picture format -> its resolutions, in the order the camera listed them. */
    public static class Source extends LinkedHashMap<Integer, StreamParamList> {
    }

    public MediaDeviceMessage.BroadCode broadCode = MediaDeviceMessage.BroadCode.BROAD_CODE_RT;
    public int interlace;
    public int broadVersionCode;
    public String broadVersionName = "";
    public String customId = "";
    public int curWidth;
    public int curHeight;
    public int curFormat;
    public int wifiChannel;
    private final Map<Integer, Source> sources = new HashMap<Integer, Source>();

    /** The source with that index; an empty one when the camera has none. */
    public Source getSource(int index) {
        Source source = sources.get(index);
        if (source == null) {
            source = new Source();
            sources.put(index, source);
        }
        return source;
    }

    public StreamParamList getFormat(int source, int format) {
        return getSource(source).get(format);
    }

    /** The id the update server knows this board by: MD5 of customId + "-" + board code. */
    public String getBroadIdMd5() {
        if (customId.equals("")) {
            return null;
        }
        return to.stringToMD5(customId + "-" + broadCode.getNumber());
    }
}
