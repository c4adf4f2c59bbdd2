/*
 * Tests the three access-point list activities against the shadow of WifiManager. Each test fills
 * the scan results, reads the list adapter's row count or taps and long-presses rows, and then
 * checks which network was joined and which texts show. The three results set in @Before are
 * expected to give two rows. Host.until and Host.run advance real time and the main looper
 * together, so the lists' repeated scans get processed.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.fenverio.endoscope.ui.APListActivity;
import com.fenverio.endoscope.ui.APListActivityForTestHardware;
import com.fenverio.endoscope.ui.APListActivityForwifiboxS1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.fenverio.endoscope.FactoryUpgradeListTest.ap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hardware-test list and the wifibox S1 list, up to the licence gate; what all three lists share. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointListsTest {
    /**
     * The application's WifiManager. Its shadow supplies scan results and keeps the networks that
     * joining adds.
     */
    private WifiManager wifi;

    @Before
    public void scan() {
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ap("HomeNet", "11:22:33:44:55:66"),
                ap("XJ_wifibox_01", "00:0c:43:00:00:01"), ap("FTR_2", "00:0c:43:00:00:02")));
    }

    /**
     * Gives the SSID of the most recently configured network, or null when none was added. SSIDs
     * come back wrapped in quotes, so the assertions compare against "\"FTR_2\"".
     */
    private String lastJoined() {
        return wifi.getConfiguredNetworks().isEmpty() ? null
                : wifi.getConfiguredNetworks().get(wifi.getConfiguredNetworks().size() - 1).SSID;
    }

    @Test
    public void hardwareTestTapJoinsTheApAndMeetsTheGate() {
        Activity activity = Robolectric.buildActivity(APListActivityForTestHardware.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
        // Waits up to 3 s for two rows. The later assertion on the joined network relies on row 1
        // being FTR_2.
        assertTrue(Host.until(() -> list.getAdapter().getCount() == 2, 3000));
        View row = list.getAdapter().getView(1, null, list);
        // The click uses position 1 and id 1. The dialog's OK confirms the join, after which FTR_2
        // must be the last configured network and "锁定" must show.
        list.performItemClick(row, 1, 1);
        Host.viewWithText(activity, "OK").performClick();
        assertEquals("\"FTR_2\"", lastJoined());
        assertTrue(Host.texts(activity).contains("锁定"));

        // Calls the long-click listener directly, with no touch. Its version dialog, once
        // confirmed with OK, must show "当前版本号：0".
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        Host.viewWithText(activity, "OK").performClick();
        assertTrue(Host.texts(activity).contains("当前版本号：0"));
    }

    @Test
    public void aPausedListStopsScanningAndScansAgainWhenItResumes() {
        for (Class<? extends Activity> type : Arrays.asList(APListActivity.class, APListActivityForTestHardware.class,
                APListActivityForwifiboxS1.class)) {
            // Resets the results to the single FTR_2 for each type, replacing the three from
            // @Before and the two left by the previous round.
            shadowOf(wifi).setScanResults(Arrays.asList(ap("FTR_2", "00:0c:43:00:00:02")));
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            ListView list = (ListView) screen.get().findViewById(R.id.DevScanListView);
            assertTrue(Host.until(() -> list.getAdapter().getCount() == 1, 3000));
            // While paused, 3000 ms of scanning must leave the count at 1, even though a second AP
            // now exists. After resume, it must reach 2 within 3 s. Destroying at the end leaves
            // only the next type's activity running.
            screen.pause();
            shadowOf(wifi).setScanResults(Arrays.asList(ap("FTR_2", "00:0c:43:00:00:02"), ap("XJ_5", "00:0c:43:00:00:05")));
            Host.run(3000);
            assertEquals(type.getName(), 1, list.getAdapter().getCount());
            screen.resume();
            assertTrue(Host.until(() -> list.getAdapter().getCount() == 2, 3000));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aLongPressOnARowOpensTheVersionDialogAlone() {
        for (Class<? extends Activity> type : Arrays.asList(APListActivity.class, APListActivityForTestHardware.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
            // getChildCount counts only laid-out rows, so the touch below has a real row to hit.
            assertTrue(Host.until(() -> list.getChildCount() == 2, 3000));
            View row = list.getChildAt(1);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            float x = at[0] + row.getWidth() / 2f;
            // The centre of row 1 in window coordinates, because dispatchTouchEvent takes window
            // positions.
            float y = at[1] + row.getHeight() / 2f;
            int dialogs = ShadowDialog.getShownDialogs().size();
            long down = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // Holds the finger past the long-press timeout, plus 300 ms of looper time, so the
            // long press fires before the up event.
            Host.run(ViewConfiguration.getLongPressTimeout() + 300);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            Host.run(300);
            // Exactly one new dialog is required: if the release also counted as a click, a second
            // dialog would make the count two.
            assertEquals(type.getName(), dialogs + 1, ShadowDialog.getShownDialogs().size());
            assertTrue(Host.texts(activity).contains("按ok获取版本号"));
        }
    }

    @Test
    public void wifiboxListJoinsTheFirstWifiboxApByItself() {
        Activity activity = Robolectric.buildActivity(APListActivityForwifiboxS1.class).setup().get();
        // No tap is made: within 4 s the auto connect must start, and within 1 s more the gate
        // must show, with XJ_wifibox_01 as the network joined.
        assertTrue(Host.until(() -> Host.texts(activity).contains("Auto Connect ..."), 4000));
        assertTrue(Host.until(() -> Host.texts(activity).contains("锁定"), 1000));
        assertEquals("\"XJ_wifibox_01\"", lastJoined());
    }

    @Test
    public void wifiboxCancelStopsTheAutoConnect() {
        Activity activity = Robolectric.buildActivity(APListActivityForwifiboxS1.class).setup().get();
        assertTrue(Host.until(() -> Host.texts(activity).contains("Auto Connect ..."), 4000));
        // Cancel is pressed while the auto connect runs. A second later there must be no gate and
        // no configured network at all.
        Host.viewWithText(activity, "Cancel").performClick();
        Host.run(1000);
        assertFalse(Host.texts(activity).contains("锁定"));
        assertEquals(null, lastJoined());
    }
}
