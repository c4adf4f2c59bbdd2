/*
 * Drives device discovery and connection under Robolectric against a local CameraBoard that
 * announces itself and whose count and heard show which messages reached it. Each test gets a
 * fresh board on 127.0.0.1. Afterwards, broadDeInit runs before the board stops, so the shared
 * AppContext singleton starts the next test without a link. Host.until reports whether a condition
 * became true within a millisecond budget, and Host.run lets a fixed number of milliseconds pass,
 * so the timing assertions rest on those budgets. The tests cover the device list and its
 * auto-connect, broadInit and where later commands go, the radar screen's Wi-Fi text, network
 * broadcasts and IP parsing.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverio.endoscope.service.GlobalBroadcast;
import com.fenverio.endoscope.ui.AutoConnectDevice;
import com.fenverio.endoscope.ui.DeviceListActivity;
import com.fenverio.endoscope.utils.CameraBroadCtrl;
import com.fenverio.endoscope.utils.CameraControl;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.standin.CameraBoard;
import com.fenverio.utils.FTRCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding cameras and connecting, with the board stand-in as the peer. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Recreated for every test. Its address is the one the app learns from the announcement and
     * the one tests pass to broadInit.
     */
    private CameraBoard board;

    @Before
    public void startBoard() throws Exception {
        board = new CameraBoard("127.0.0.1");
        board.start();
    }

    @After
    public void stopBoard() {
        // Drops the app's link while its peer is still up, so no connection carries over to the
        // next test through the singleton.
        AppContext.getInstance().broadDeInit();
        board.stop();
    }

    /**
     * True when the string is among Host.texts for the activity; tests use it to look for list
     * rows and dialog text alike.
     */
    private static boolean hasText(Activity activity, String text) {
        return Host.texts(activity).contains(text);
    }

    @Test
    public void deviceListListsTheAnnouncedBoardOnceAndAutoConnectEndsAtTheLicenceGate() {
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
        // One board announces, so one row appears. The recheck after a further 2.5 s shows that
        // repeated announcements add no duplicate row.
        assertTrue(Host.until(() -> list.getAdapter().getCount() == 1, 5000));
        // No tap is made here: the auto-connect starts on its own and ends at the gate text within
        // 5 s.
        assertTrue(Host.until(() -> hasText(activity, "锁定"), 5000));
        Host.run(2500);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(hasText(activity, "127.0.0.1"));
        // An empty connectedIP shows that reaching the gate did not connect the app to the board.
        assertEquals("", AppContext.getInstance().connectedIP);
    }

    @Test
    public void cancelStopsTheAutoConnectAndATapConnectsThroughTheGate() {
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The auto-connect's own dialog text appears within 6 s of the list opening.
        assertTrue(Host.until(() -> hasText(activity, "Auto Connect ..."), 6000));
        // Cancel on that dialog. With no gate text 1.5 s later, the pending auto-connect was
        // dropped rather than only hidden.
        Host.viewWithText(activity, "Cancel").performClick();
        Host.run(1500);
        assertFalse(hasText(activity, "锁定"));

        ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
        // performItemClick needs a row view, so one is built from the adapter for position 0, the
        // only board.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.run(100);
        // A tap reaches the gate within 100 ms, with no auto-connect delay in between.
        assertTrue(hasText(activity, "锁定"));
    }

    @Test
    public void aTapOrLeavingBeforeTheAutoConnectKeepsItFromRunning() {
        ActivityController<DeviceListActivity> left = Robolectric.buildActivity(DeviceListActivity.class).setup();
        ListView leftList = (ListView) left.get().findViewById(R.id.DevScanListView);
        assertTrue(Host.until(() -> leftList.getAdapter().getCount() == 1, 5000));
        // Leaving after the board is listed must cancel the scheduled auto-connect: 1.5 s later no
        // dialog of any kind has opened.
        left.pause().stop().destroy();
        Host.run(1500);
        assertNull(ShadowDialog.getLatestDialog());

        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
        assertTrue(Host.until(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The tap shows the gate at once, with no time passing first.
        assertTrue(hasText(activity, "锁定"));
        // until returning false over 1.5 s proves the auto-connect dialog never follows a tap.
        assertFalse(Host.until(() -> hasText(activity, "Auto Connect ..."), 1500));
    }

    @Test
    public void broadInitConnectsTheCameraAndReadsItsPhotoKey() {
        AppContext.getInstance().broadInit("127.0.0.1");
        // broadInit records the address at once, before any traffic with the board.
        assertEquals("127.0.0.1", AppContext.getInstance().connectedIP);
        // Right after connecting, the app sends a GPIO read naming GPIO14, which the method name
        // calls reading the photo key.
        assertTrue(Host.until(() -> board.count("MSG_TYPE_READ_GPIO_PARAM") > 0 && board.count("name: \"GPIO14\"") > 0, 5000));
        // curWidth 640 and version 4.2.0 can only come from the board's replies, so they show the
        // parameters were read back.
        assertTrue(Host.until(() -> AppContext.getInstance().getCameraParam().curWidth == 640, 3000));
        assertEquals("4.2.0", AppContext.getInstance().getCameraParam().broadVersionName);
        assertTrue(AppContext.getInstance().isDeviceOnline());

        // With no call from the app, losing the peer must turn isDeviceOnline false within 5 s.
        board.stop();
        assertTrue(Host.until(() -> !AppContext.getInstance().isDeviceOnline(), 5000));
    }

    @Test
    public void connectingToAnotherCameraMovesEveryLinkAndTheUpdateIdsToIt() throws Exception {
        CameraBoard first = new CameraBoard("127.0.0.3");
        CameraBoard second = new CameraBoard("127.0.0.4");
        // The second board reports its own customId and broad code, so the stored ids reveal which
        // board they came from.
        second.customId = "FTR2";
        second.broadCode = MediaDeviceMessage.BroadCode.BROAD_CODE_YUV;
        first.start();
        second.start();
        try {
            AppContext app = AppContext.getInstance();
            app.broadInit("127.0.0.3");
            CameraControl.getInstance().focus();
            // Before the switch, focus reaches the first board as one gpio:4 command, next to its
            // one GPIO14 read.
            assertTrue(Host.until(() -> first.count("GPIO14") == 1 && first.count("gpio: gpio:4;") == 1, 5000));

            // A second broadInit moves the app to the other board, and every later command must
            // follow it there.
            app.broadInit("127.0.0.4");
            CameraBroadCtrl.getInstance().setBright(1);
            // on a thread of its own: a command that finds no link waits for one
            new Thread(() -> CameraControl.getInstance().timer()).start();
            // Exactly one each on the second board: its own GPIO14 read, one GPIO setup and the
            // gpio:5 command.
            assertTrue(Host.until(() -> second.count("GPIO14") == 1 && second.count("MSG_TYPE_SETUP_GPIOPARAM") == 1
                    && second.count("gpio: gpio:5;") == 1, 5000));
            SharedPreferences config = app.getSharedPreferences("config", 0);
            // The update ids in the "config" preferences follow the board the app is connected to.
            assertTrue(Host.until(() -> "FTR2".equals(config.getString("customId", "")), 3000));
            // the other boards keep announcing themselves
            for (int i = 0; i < 10; i++) {
                Host.run(300);
                // For 3 s more (10 × 300 ms), announcements from the first board must not pull the
                // ids back to it.
                assertEquals("FTR2", config.getString("customId", ""));
                // broadCode is stored as the enum's number written out as text.
                assertEquals(String.valueOf(MediaDeviceMessage.BroadCode.BROAD_CODE_YUV.getNumber()), config.getString("broadCode", ""));
            }
            // The first board heard only two messages in all, so nothing sent after the switch
            // reached it.
            assertEquals(2, first.heard.size());
        } finally {
            first.stop();
            second.stop();
        }
    }

    @Test
    public void boardInitSendsTheDateTimeAndClosesTheLink() {
        AppContext.getInstance().broadInit("127.0.0.1");
        // The controller is given the connected address before init and DeviceInit; the test
        // drives all three calls directly.
        CameraBroadCtrl.getInstance().setDeviceIP(AppContext.getInstance().connectedIP);
        CameraBroadCtrl.getInstance().init();
        CameraBroadCtrl.getInstance().DeviceInit();
        assertTrue(Host.until(() -> board.count("MSG_TYPE_DEVICE_INIT") > 0, 5000));
        // The init message carries a datatime field with a year, which the board sees in its text.
        assertTrue(board.count("datatime { year: ") > 0);
        // isCreate turning false shows the controller closes its link by itself after sending the
        // init.
        assertTrue(Host.until(() -> !CameraBroadCtrl.isCreate(), 3000));
    }

    /** The phone on the board's access point, with an address. */
    private static void onTheBoardsWifi() throws Exception {
        // Shadows the Wi-Fi state so that it reports the board's SSID and a loopback address,
        // which AutoConnectDevice reads for its description.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WIFICamera_board");
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void radarScreenShowsTheSsidAndMeetsTheGateWhenABoardAnnounces() throws Exception {
        onTheBoardsWifi();
        Activity activity = Robolectric.buildActivity(AutoConnectDevice.class).setup().get();
        TextView desc = (TextView) activity.findViewById(R.id.tv_desc);
        // The description shows the SSID after a fixed prefix; the text is passed as the message
        // so that a failure prints it.
        assertTrue(desc.getText().toString(), desc.getText().toString().startsWith("Current Wi-Fi: "));
        assertTrue(desc.getText().toString().contains("WIFICamera_board"));
        // The board announces on the same loopback address, so the radar screen reaches the gate.
        assertTrue(Host.until(() -> hasText(activity, "锁定"), 5000));

        // A DISCONNECTED broadcast replaces the SSID with the prompt within 100 ms.
        activity.sendBroadcast(networkIntent(NetworkInfo.State.DISCONNECTED));
        Host.run(100);
        assertEquals("Please connect to the camera's Wi-Fi", desc.getText().toString());
    }

    @Test
    public void radarScreenPromptsAMinuteAfterItsLastResumeOnly() throws Exception {
        onTheBoardsWifi();
        ActivityController<AutoConnectDevice> radar = Robolectric.buildActivity(AutoConnectDevice.class).setup();
        TextView desc = (TextView) radar.get().findViewById(R.id.tv_desc);
        // Timeline: 30 s pass and then pause/resume. At 65 s after setup but 35 s after the
        // resume, the SSID still shows. After 30 s more, 65 s after the resume, the prompt
        // appears. So the minute counts from the last resume only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        radar.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertTrue(desc.getText().toString().contains("WIFICamera_board"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Please connect to the camera's Wi-Fi", desc.getText().toString());
    }

    @Test
    public void networkBroadcastReachesRegisteredCallbacksOnly() {
        List<Intent> got = new ArrayList<Intent>();
        // The intent arrives as the first argument; the other three are ignored and the return
        // value is unused.
        FTRCallback<Boolean> callback = (obj, a, b, c) -> {
            got.add((Intent) obj);
            return null;
        };
        AppContext app = AppContext.getInstance();
        app.getNetworkBroadcast().register(callback);
        app.sendBroadcast(networkIntent(NetworkInfo.State.CONNECTED));
        Host.run(100);
        // One CONNECTED broadcast reaches the registered callback exactly once.
        assertEquals(1, got.size());
        app.getNetworkBroadcast().unregister(callback);
        app.sendBroadcast(networkIntent(NetworkInfo.State.CONNECTED));
        Host.run(100);
        // After unregister, a second broadcast leaves the count at 1.
        assertEquals(1, got.size());

        // the manifest's receiver hands network changes to the scanner, which keeps listening
        new GlobalBroadcast().onReceive(app, networkIntent(NetworkInfo.State.CONNECTED));
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
        // The scanner still lists the board after GlobalBroadcast has handled a network change.
        assertTrue(Host.until(() -> list.getAdapter().getCount() == 1, 5000));
    }

    @Test
    public void getIpFindsTheAddressInItsKindsOfText() {
        // getIP drops a port after the colon and a leading slash; text with neither, such as an
        // SSID, comes back unchanged.
        assertEquals("192.168.1.5", StringUtils.getIP("192.168.1.5:8080"));
        assertEquals("192.168.1.5", StringUtils.getIP("/192.168.1.5"));
        assertEquals("WIFICamera_01", StringUtils.getIP("WIFICamera_01"));
    }

    static Intent networkIntent(NetworkInfo.State state) {
        // A shadow Wi-Fi NetworkInfo, available, in the given state, with null detailed state and
        // subtype 0, packed as the extra of a network-state-changed intent.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

}
