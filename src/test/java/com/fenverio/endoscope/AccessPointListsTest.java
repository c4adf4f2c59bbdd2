package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.fenverio.endoscope.ui.APListActivityForTestHardware;
import com.fenverio.endoscope.ui.APListActivityForwifiboxS1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.fenverio.endoscope.FactoryUpgradeListTest.ap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 and J16: the hardware-test list and the wifibox S1 list, up to the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointListsTest {
    private WifiManager wifi;

    @Before
    public void scan() {
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ap("HomeNet", "11:22:33:44:55:66"),
                ap("XJ_wifibox_01", "00:0c:43:00:00:01"), ap("FTR_2", "00:0c:43:00:00:02")));
    }

    private String lastJoined() {
        return wifi.getConfiguredNetworks().isEmpty() ? null
                : wifi.getConfiguredNetworks().get(wifi.getConfiguredNetworks().size() - 1).SSID;
    }

    @Test
    public void hardwareTestTapJoinsTheApAndMeetsTheGate() {
        Activity activity = Robolectric.buildActivity(APListActivityForTestHardware.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.DevScanListView);
        assertTrue(Host.until(() -> list.getAdapter().getCount() == 2, 3000));
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        Host.viewWithText(activity, "OK").performClick();
        assertEquals("\"FTR_2\"", lastJoined());
        assertTrue(Host.texts(activity).contains("锁定"));

        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        Host.viewWithText(activity, "OK").performClick();
        assertTrue(Host.texts(activity).contains("当前版本号：0"));
    }

    @Test
    public void wifiboxListJoinsTheFirstWifiboxApByItself() {
        Activity activity = Robolectric.buildActivity(APListActivityForwifiboxS1.class).setup().get();
        assertTrue(Host.until(() -> Host.texts(activity).contains("Auto Connect ..."), 4000));
        assertTrue(Host.until(() -> Host.texts(activity).contains("锁定"), 1000));
        assertEquals("\"XJ_wifibox_01\"", lastJoined());
    }

    @Test
    public void wifiboxCancelStopsTheAutoConnect() {
        Activity activity = Robolectric.buildActivity(APListActivityForwifiboxS1.class).setup().get();
        assertTrue(Host.until(() -> Host.texts(activity).contains("Auto Connect ..."), 4000));
        Host.viewWithText(activity, "Cancel").performClick();
        Host.run(1000);
        assertFalse(Host.texts(activity).contains("锁定"));
        assertEquals(null, lastJoined());
    }
}
