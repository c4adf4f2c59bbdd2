/*
 * Exercises the app's public calls and the tangram link classes beneath them. Tests that use a
 * CameraBoard drive the app and count the commands the board logs. Other tests wire Sink units
 * into DataUnit and DataInterity chains to see which bytes reach each end. frame builds the framed
 * form of a payload by sending it through a DataInterity and keeping what comes out below. Further
 * tests cover the DelayMessage queue, UpdateRecordDao rollback and lookup, the IP conversion, the
 * SSID check and the user agent string.
 */
package com.fenverio.endoscope;

import android.content.Context;
import android.database.SQLException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenverio.endoscope.data.UpdateRecordInfo;
import com.fenverio.endoscope.hardware.MediaDevice;
import com.fenverio.endoscope.utils.ApiClientHelper;
import com.fenverio.endoscope.utils.CameraControl;
import com.fenverio.endoscope.utils.DelayMessage;
import com.fenverio.endoscope.utils.EncryptCtrl;
import com.fenverio.endoscope.utils.NetworkUtil;
import com.fenverio.endoscope.utils.UpdateRecordDao;
import com.fenverio.endoscope.utils.WIFIChannel;
import com.fenverio.standin.CameraBoard;
import com.fenverio.tangram.base.DataUnit;
import com.fenverio.tangram.modules.DataInterity;
import com.fenverio.tangram.modules.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The public calls and the links they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /** A unit that keeps what reaches it, in order. */
    private static class Sink extends DataUnit {
        /**
         * Bytes are kept as ISO-8859-1 strings, where each byte maps to one char and back, so
         * bytes 0x80 to 0xFF survive the round trip unchanged.
         */
        final List<String> sent = new ArrayList<String>();
        final List<String> received = new ArrayList<String>();

        @Override
        public int send(byte[] buffer) {
            sent.add(new String(buffer, StandardCharsets.ISO_8859_1));
            return 0;
        }

        @Override
        public int recv(byte[] buffer) {
            received.add(new String(buffer, StandardCharsets.ISO_8859_1));
            return 0;
        }
    }


    @Test
    public void cameraControlAndEncryptCtrlReachTheBoard() throws Exception {
        CameraBoard board = new CameraBoard("127.0.0.1");
        board.start();
        try {
            AppContext.getInstance().broadInit("127.0.0.1");
            CameraControl control = CameraControl.getInstance();
            control.zoomIn();
            // zoomIn gives one "gpio:0" command; the wait allows for the link delivering it
            // asynchronously.
            assertTrue(Host.until(() -> board.count("gpio: gpio:0;") == 1, 3000));
            long down = SystemClock.uptimeMillis();
            // Two focus moves, 50 ms and 150 ms after the same down time, followed by an exposure
            // release must together give exactly one "gpio:6" and one "gpio:4" command.
            control.focus(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 0, 0, 0), 100);
            control.focus(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_MOVE, 0, 0, 0), 100);
            control.exposure(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 0, 0, 0), 100);
            assertTrue(Host.until(() -> board.count("gpio: gpio:6;") == 1, 3000));
            assertEquals(1, board.count("gpio: gpio:4;"));

            EncryptCtrl.getInstance().EncryptParamSet();
            // One EncryptParamSet call must lead to three encrypt-param messages at the board.
            assertTrue(Host.until(() -> board.count("encrypt: type: MSG_TYPE_ENCRYPT_PARAM encryptparam") == 3, 3000));
        } finally {
            AppContext.getInstance().broadDeInit();
            board.stop();
        }
    }

    @Test
    public void wifiChannelReadsTheBoardsChannelAtTheBoardAddress() throws Exception {
        // The board listens at AppContext.BOARD_IP because WIFIChannel is given no address and
        // connects to that one.
        CameraBoard board = new CameraBoard(AppContext.BOARD_IP);
        board.wifiChannel = 9;
        board.start();
        try {
            // no command callback is set: the connect goes on without one
            WIFIChannel.getInstance();
            assertTrue(Host.until(() -> AppContext.getInstance().getWifiChannelNo() == 9, 5000));
            assertEquals(1, board.count("shell: /bin/echo android>/tmp/android"));
            WIFIChannel.getInstance().close();
            // 1200 ms gives the close time to finish before the board is stopped.
            Host.run(1200);
        } finally {
            board.stop();
        }
    }

    /**
     * The Sink is the unit below the DataInterity on the send side, so the single send leaves
     * exactly one record: the framed bytes.
     */
    private static byte[] frame(String payload) {
        DataInterity di = new DataInterity();
        Sink wire = new Sink();
        di.add(wire, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
        di.send(payload.getBytes(StandardCharsets.ISO_8859_1));
        return wire.sent.get(0).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void dataInterityRebuildsSplitAndJoinedFramesAndResyncsAfterABadLength() throws Exception {
        DataInterity di = new DataInterity();
        Sink app = new Sink();
        di.add(app, DataUnit.DIRECT_RECV, DataUnit.DIRECT_UNKNOWN);

        byte[] hello = frame("hello");
        // The first 7 bytes alone are not a complete frame, so nothing is passed up until the
        // remaining bytes arrive.
        di.recv(Arrays.copyOfRange(hello, 0, 7));
        assertTrue(app.received.isEmpty());
        di.recv(Arrays.copyOfRange(hello, 7, hello.length));
        assertEquals(Arrays.asList("hello"), app.received);

        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(frame("one"));
        two.write(frame("two"));
        // Two frames in one read must come out as two payloads, in order.
        di.recv(two.toByteArray());
        assertEquals(Arrays.asList("hello", "one", "two"), app.received);

        byte[] bad = frame("hello");
        // Overwriting byte 4 spoils the first frame; the parser must drop it and still deliver the
        // "good" frame that follows in the same read.
        bad[4] = 3;
        ByteArrayOutputStream resync = new ByteArrayOutputStream();
        resync.write(bad);
        resync.write(frame("good"));
        di.recv(resync.toByteArray());
        assertEquals(Arrays.asList("hello", "one", "two", "good"), app.received);

        // 200 bytes (a length byte of 0xC8) above 0x7f, in two reads that split the payload
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // i % 0x80 keeps every char in 0x80 to 0xFF: i=0 gives 0x80, i=127 gives 0xFF, and
            // i=128 wraps back to 0x80.
            big.append((char) (0x80 + i % 0x80));
        }
        byte[] bigFrame = frame(big.toString());
        // A split at byte 100 falls inside the payload, so the parser must hold the partial frame
        // across both reads.
        di.recv(Arrays.copyOfRange(bigFrame, 0, 100));
        di.recv(Arrays.copyOfRange(bigFrame, 100, bigFrame.length));
        assertEquals(Arrays.asList("hello", "one", "two", "good", big.toString()), app.received);
    }

    @Test
    public void aLinkWithoutReconnectEndsItsReadThreadWhenTheBoardIsGone() throws Exception {
        // Binding to port 0 picks a free port; closing the socket right away leaves nothing
        // listening there.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // The threads are listed before the client exists, so a thread found afterwards whose
        // class name ends in "TCPClient$ReadThread" is the one the constructor started; if none is
        // found, reader stays null and the join fails the test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TCPClient client = new TCPClient("127.0.0.1", port, null);
        Thread reader = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getClass().getName().endsWith("TCPClient$ReadThread")) {
                reader = thread;
            }
        }
        // Reconnect is turned off before start, so the refused connect must end the read thread
        // within the 5000 ms join.
        client.setReConnect(false);
        client.start();
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void dataUnitRoutesByDirection() {
        Sink down = new Sink();
        Sink up = new Sink();
        DataUnit router = new DataUnit() { };
        // down sits on the send side and up on the receive side. A send reaches down's send and
        // up's recv as "out"; a recv reaches only up's send as "in".
        router.add(down, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
        router.add(up, DataUnit.DIRECT_SEND, DataUnit.DIRECT_RECV);
        router.send("out".getBytes());
        router.recv("in".getBytes());
        assertEquals(Arrays.asList("out"), down.sent);
        assertTrue(down.received.isEmpty());
        assertEquals(Arrays.asList("out"), up.received);
        assertEquals(Arrays.asList("in"), up.sent);
    }

    @Test
    public void delayMessageHoldsQueuedPayloadsUntilTheLinkIsUpAndSendsThemInOrder() {
        // A one-element array lets the anonymous class read the flag while the test changes it.
        final boolean[] up = {false};
        final List<String> done = new ArrayList<String>();
        DelayMessage link = new DelayMessage() {
            @Override
            public boolean isDelay(byte[] data) {
                return !up[0];
            }

            @Override
            public int delayDo(byte[] data) {
                done.add(new String(data));
                return 0;
            }

            @Override
            public int delayClose() {
                return 0;
            }
        };
        // While isDelay returns true, the three payloads stay queued, and 500 ms later none has
        // been handed to delayDo.
        link.delayReqQueue("a".getBytes());
        link.delayReqQueue("b".getBytes());
        link.delayReqQueue("c".getBytes());
        Host.run(500);
        assertTrue(done.isEmpty());
        // Once the link reports up, the queue hands all three payloads to delayDo in the order
        // they were queued.
        up[0] = true;
        assertTrue(Host.until(() -> done.size() == 3, 3000));
        assertEquals(Arrays.asList("a", "b", "c"), done);
    }

    @Test
    public void updateRecordDaoRollsBackADuplicateAddAndFindsNoUnknownSsid() {
        UpdateRecordDao dao = new UpdateRecordDao(RuntimeEnvironment.getApplication());
        try {
            // The third record repeats SSID "A", so the add throws SQLException.
            dao.add(Arrays.asList(new UpdateRecordInfo("A", "1", 1), new UpdateRecordInfo("B", "1", 1),
                    new UpdateRecordInfo("A", "2", 1)));
            fail("a duplicate SSID is refused");
        } catch (SQLException expected) {
            // the whole add is rolled back
        }
        // No row from the batch survives, not even "A" and "B", which were inserted before the
        // duplicate.
        assertTrue(dao.query().isEmpty());
        assertNull(dao.queryBySsid("unknown"));
        dao.closeDB();
    }

    @Test
    public void smallRules() {
        // The int holds the address lowest byte first: 0xC0 gives 192, 0xA8 gives 168, then 0x00
        // and 0x01.
        assertEquals("192.168.0.1", NetworkUtil.int2ip(0x0100A8C0));

        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WIFICamera_01");
        shadowOf(wifi).setConnectionInfo(info);
        // A connection to "WIFICamera_01" counts as the right device, and one to "HomeNet" does
        // not; each check builds a new MediaDevice.
        assertFalse(new MediaDevice(context).isWrongDevice());
        shadowOf(info).setSSID("HomeNet");
        assertTrue(new MediaDevice(context).isWrongDevice());

        AppContext app = AppContext.getInstance();
        // The agent is a fixed prefix followed by the OS release, the model and the app id, joined
        // by slashes.
        assertEquals("OSChina.NET/1.3-47067c0_98/Android/" + Build.VERSION.RELEASE + "/" + Build.MODEL + "/"
                + app.getAppId(), ApiClientHelper.getUserAgent(app));
    }
}
