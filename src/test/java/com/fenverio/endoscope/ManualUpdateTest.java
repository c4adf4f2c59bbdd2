/*
 * Drives the manual update screen against a CameraBoard on the loopback address, while the Wi‑Fi
 * shadow reports a fixed SSID. broadInit connects the app to the board. The test waits until the
 * board's version has reached the shared camera parameters, and only then builds
 * MunualUpdateActivity, whose version label then shows it. Two clicks on the update row write to
 * the UpdateRecordDao row for that SSID: first the 4.2.0 version with updating status, then 4.3.0
 * with updated status, still in one row. A pause and resume must refill the list without any
 * thread throwing, and back leaves for DeviceListActivity.
 */
package com.fenverio.endoscope;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverio.endoscope.data.UpdateRecordInfo;
import com.fenverio.endoscope.ui.DeviceListActivity;
import com.fenverio.endoscope.ui.MunualUpdateActivity;
import com.fenverio.endoscope.utils.UpdateRecordDao;
import com.fenverio.standin.CameraBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manual update screen records the board version for the SSID. */
@RunWith(RobolectricTestRunner.class)
public class ManualUpdateTest {
    private CameraBoard board;

    @After
    public void stop() {
        // The app's link is closed before the board goes away; both steps run after every test,
        // pass or fail.
        AppContext.getInstance().broadDeInit();
        board.stop();
    }

    @Test
    public void updateRowRecordsTheVersionForTheSsidAndTheListShowsIt() throws Exception {
        board = new CameraBoard("127.0.0.1");
        board.start();
        // The shadowed WifiManager hands this SSID to the app, and the screen shows it and keys
        // its update records by it.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WIFICamera_board");
        shadowOf(wifi).setConnectionInfo(info);
        AppContext.getInstance().broadInit("127.0.0.1");
        // Host.until polls for up to 5000 ms; the activity is built only after the app holds
        // 4.2.0, so its labels read a real version.
        assertTrue(Host.until(() -> "4.2.0".equals(AppContext.getInstance().getCameraParam().broadVersionName), 5000));

        ActivityController<MunualUpdateActivity> controller = Robolectric.buildActivity(MunualUpdateActivity.class).setup();
        MunualUpdateActivity activity = controller.get();
        assertEquals("4.2.0", ((TextView) activity.findViewById(R.id.iv_update_version)).getText().toString());
        assertEquals("WIFICamera_board", ((TextView) activity.findViewById(R.id.update_iv_ssid)).getText().toString());

        // The board still reports 4.2.0 here, so the stored record carries that version with
        // UPDATE_STATUS_UPDATING.
        activity.findViewById(R.id.update_rl_update).performClick();
        UpdateRecordDao dao = new UpdateRecordDao(activity);
        UpdateRecordInfo record = dao.queryBySsid("WIFICamera_board");
        assertEquals("4.2.0", record.version);
        assertEquals(UpdateRecordInfo.UPDATE_STATUS_UPDATING, record.status);

        // The board now reports 4.3.0; waiting for the app to see it keeps the second click from
        // reading the old version.
        board.versionName = "4.3.0";
        assertTrue(Host.until(() -> "4.3.0".equals(AppContext.getInstance().getCameraParam().broadVersionName), 5000));
        // The second click for the same SSID changes the existing row rather than adding one, as
        // the size check of 1 shows.
        activity.findViewById(R.id.update_rl_update).performClick();
        record = dao.queryBySsid("WIFICamera_board");
        assertEquals("4.3.0", record.version);
        assertEquals(UpdateRecordInfo.UPDATE_STATUS_UPDATED, record.status);
        assertEquals(1, dao.query().size());

        // the second resume refreshes the list from its worker thread, which must not touch the views
        List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        // An exception on a worker thread would not fail the test by itself, so every uncaught one
        // is gathered in thrown; the finally block restores the previous handler for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        ListView list = (ListView) activity.findViewById(R.id.UpdateListView);
        try {
            // The pause and resume give the screen its second resume, which starts the list
            // refresh on a worker thread.
            controller.pause().resume();
            assertTrue(Host.until(() -> list.getChildCount() == 1, 3000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // An empty list means the refresh thread threw nothing, including when it touched views.
        assertEquals(Collections.emptyList(), thrown);
        // Passing a null convertView makes the adapter build a fresh row, whose labels are then
        // read directly.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("WIFICamera_board", ((TextView) row.findViewById(R.id.ssid_name)).getText().toString());
        assertEquals("4.3.0", ((TextView) row.findViewById(R.id.version_content)).getText().toString());

        // back is called with no view, as a click handler that does not use its argument.
        activity.back(null);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
