/*
 * Checks that the manifest makes AppContext the application and DeviceListActivity the launcher.
 * With no board running, the launched list shows its title and its searching text.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.fenverio.endoscope.ui.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsFromTheManifestWithItsApplication() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof AppContext);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(DeviceListActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built from the real launch intent rather than a bare one.
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class, launch).setup().get();
        assertEquals("Devices", ((TextView) activity.findViewById(R.id.tv_device_list_title)).getText().toString());
        // No board runs here, so the list stays on its searching text.
        assertTrue(Host.texts(activity).contains("Searching for cameras…"));
    }
}
