/*
 * Listens for the camera boards' announcements: each board sends its MediaDeviceMessage as one
 * UDP datagram to DISCOVERY_PORT. Every message is handed to the AppContext of the moment.
 */
package com.fenverio.endoscope.service;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenverio.endoscope.AppContext;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * A process-wide singleton whose one daemon thread receives the announcements.
 */
public class ScanDevice {
    private static final String TAG = "ScanDevice";
    public static final int DISCOVERY_PORT = 8899;

    private static ScanDevice instance;
    /**
     * Written by the listener thread and read by notifyBroadcast on another thread, hence
     * volatile.
     */
    private volatile DatagramSocket socket;

    private ScanDevice() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "ScanDevice");
        // As a daemon, the thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized ScanDevice getInstance(Context context) {
        if (instance == null) {
            instance = new ScanDevice();
        }
        return instance;
    }

    private void listen() {
        // Reused for every packet. copyOf takes only the received length, so the parsed message
        // never sees bytes from a longer earlier packet. A datagram over 2048 bytes is cut short
        // and will most likely fail to parse.
        byte[] buffer = new byte[2048];
        while (true) {
            // Try-with-resources closes the socket on every exit. When notifyBroadcast closes it,
            // receive throws, the outer catch logs it, and after the pause a new socket is bound.
            try (DatagramSocket s = new DatagramSocket(null)) {
                // Address reuse has to be set before bind; it lets the new socket take the port
                // while the old one is still being released.
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(DISCOVERY_PORT));
                socket = s;
                while (!s.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    s.receive(packet);
                    try {
                        AppContext.getInstance().onDeviceMessage(MediaDeviceMessage.parseFrom(
                                Arrays.copyOf(packet.getData(), packet.getLength())));
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "announcement not handled", e);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "discovery socket: " + e);
            }
            try {
                // The one-second pause keeps a port that fails to bind from spinning the thread.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A Wi-Fi network that comes up gets a fresh socket, bound on the new network. */
    public void notifyBroadcast(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        DatagramSocket s = socket;
        // Only a connected network closes the socket; a disconnect or a missing extra leaves it
        // alone.
        if (info != null && info.isConnected() && s != null) {
            s.close();
        }
    }
}
