/*
 * Checks the factory upgrade screen end to end. APListActivity lists three of four scanned access
 * points, expires entries that scans stop reporting and, on a tap, joins one and sends the board
 * firmware from a local UpdateServer to a CameraBoard at AppContext.BOARD_IP. The test writes the
 * firmware file, starts the server, connects the app, then starts the board. Afterwards the app is
 * disconnected before the board and server stop.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fenverio.endoscope.ui.APListActivity;
import com.fenverio.endoscope.ui.MunualUpdateActivity;
import com.fenverio.standin.CameraBoard;
import com.fenverio.standin.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The factory upgrade list. */
@RunWith(RobolectricTestRunner.class)
public class FactoryUpgradeListTest {
    /**
     * The folder UpdateServer serves files from; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraBoard board;
    private UpdateServer server;

    @After
    public void stop() {
        AppContext.getInstance().broadDeInit();
        board.stop();
        server.stop();
    }

    /**
     * A shadow scan result with WPA2 capabilities, level -50 and frequency 2437; only SSID and
     * BSSID vary between access points.
     */
    static ScanResult ap(String ssid, String bssid) {
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP]", -50, 2437);
    }

    @Test
    public void listsFactoryApsExpiresThemAndATapUpgradesTheBoard() throws Exception {
        // the board firmware that a connection to the board downloads from the update server
        Files.write(new File(folder.getRoot(), "board-4300-4.3.0-Manual.bin").toPath(), new byte[20000]);
        server = new UpdateServer(folder.getRoot(), UpdateServer.DEFAULT_PORT);
        server.start();
        // The app is pointed at BOARD_IP before the board exists.
        AppContext.getInstance().broadInit(AppContext.BOARD_IP);
        board = new CameraBoard(AppContext.BOARD_IP);
        board.start();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // HomeNet, whose BSSID differs from the other three, is the one entry the list leaves out.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("FTR_1234", "00:0c:43:00:00:01"), ap("HomeNet", "11:22:33:44:55:66"),
                ap("XJ_5", "00:0c:43:00:00:02"), ap("WIFI_EYE_1", "00:0c:43:00:00:03")));

        Activity activity = Robolectric.buildActivity(APListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
        // 1.1 s of main-looper time lets the first scan fill the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(wifi).setScanResults(Arrays.asList(ap("FTR_1234", "00:0c:43:00:00:01")));
        Host.run(27000);
        // Now only FTR_1234 is scanned, yet the other two are still listed 27 s later. They are
        // gone within 6 s more, so an entry outlives its last sighting by roughly 27 to 33 s.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(Host.until(() -> list.getAdapter().getCount() == 1, 6000));

        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // The tap opens a confirmation that shows the chosen BSSID.
        assertTrue(Host.texts(activity).contains("00:0c:43:00:00:01"));
        Host.viewWithText(activity, "OK").performClick();
        List<WifiConfiguration> joined = wifi.getConfiguredNetworks();
        // OK joins the access point. The newest configured network holds the SSID and the key
        // 88888888, both in quotes as WifiConfiguration stores them.
        assertEquals("\"FTR_1234\"", joined.get(joined.size() - 1).SSID);
        assertEquals("\"88888888\"", joined.get(joined.size() - 1).preSharedKey);
        assertEquals("FTR_1234", AppContext.getInstance().getCurUpgradeSSID());
        assertEquals(AppContext.BOARD_IP, AppContext.getInstance().connectedIP);
        // All 20000 bytes of the file written above must reach the board.
        assertTrue(Host.until(() -> board.heard.contains("upload: 20000 of 20000 bytes"), 8000));

        // A long press asks for the board version; OK then shows a text with 4200.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        assertTrue(Host.texts(activity).contains("按ok获取版本号"));
        Host.viewWithText(activity, "OK").performClick();
        assertTrue(Host.texts(activity).contains("当前版本号：4200"));

        // The files button opens the manual update screen.
        activity.findViewById(R.id.btn_files).performClick();
        assertEquals(MunualUpdateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
