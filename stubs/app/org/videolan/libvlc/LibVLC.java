/*
 * Stand-in for the vendor's libVLC (a native renderer that cannot run here): only the members this
 * app calls. The vendor's stream-encryption calls do nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this.context = context;
    }

    public void EncryptInit(String ip) {
    }

    public void sendEncryptParam(int dataMode, int outputMode, int port) {
    }

    public void EncryptDeinit() {
    }
}
