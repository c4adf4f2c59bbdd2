package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenverio.endoscope.ui.DeviceListActivity;
import com.fenverio.endoscope.ui.SettingActivity;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.standin.CameraBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 and J7's sheet, connected to the board stand-in behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private CameraBoard board;

    @Before
    public void startBoard() throws Exception {
        board = new CameraBoard("127.0.0.1");
        board.broadCode = MediaDeviceMessage.BroadCode.BROAD_CODE_YUV;
        board.start();
    }

    @After
    public void stopBoard() {
        AppContext.getInstance().broadDeInit();
        board.stop();
    }

    private Activity connectAndOpenSettings() {
        AppContext.getInstance().broadInit("127.0.0.1");
        assertTrue(Host.until(() -> AppContext.getInstance().getCameraParam().curWidth == 640, 5000));
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static void choose(Activity activity, int row, String item) {
        activity.findViewById(row).performClick();
        Host.run(50);
        Host.viewWithText(activity, item).performClick();
        Host.run(50);
    }


    @Test
    public void pictureFormatAndResolutionSheetsSendTheHttpCommand() {
        Activity activity = connectAndOpenSettings();
        choose(activity, R.id.pic_format, "YUYV");
        String yuv480 = "http: /?action=command&width=640&height=480&fps=25&format=yuv";
        assertTrue(Host.until(() -> board.count(yuv480) == 1, 3000));

        choose(activity, R.id.resolution, "1280x720");
        assertTrue(Host.until(() -> board.count(yuv480) == 2, 3000));
        assertTrue(AppContext.getInstance().curYUV720p);

        choose(activity, R.id.pic_format, "MJPEG");
        choose(activity, R.id.resolution, "1280x720");
        assertTrue(Host.until(() -> board.count("width=1280&height=720&fps=25&format=mjpeg") == 1, 3000));
        assertFalse(AppContext.getInstance().curYUV720p);
    }

    @Test
    public void channelSheetSendsTheBoardsShellCommandsAndRestartsTheApp() {
        Activity activity = connectAndOpenSettings();
        assertEquals(6, AppContext.getInstance().getWifiChannelNo());
        choose(activity, R.id.channel, "Channel 6");
        Host.run(1500);
        assertEquals(0, board.count("shell:"));

        choose(activity, R.id.channel, "Channel 3");
        assertTrue(Host.until(() -> board.count("shell: /sbin/gen_hostapdconf.sh 3;/ftr/gen_hostapdconf.sh 3;killall hostapd") == 1, 5000));
        assertEquals(1, board.count("shell: /bin/echo 'channel=3'>/tmp/wifichannel"));
        assertEquals(0, board.count("nvram_set"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", AppContext.getInstance().connectedIP);
        assertTrue(Host.until(() -> AppContext.getInstance().getWifiChannelNo() == 3, 3000));
    }

    @Test
    public void ledSheetSendsTheBrightness() {
        Activity activity = connectAndOpenSettings();
        choose(activity, R.id.camera_led_bright, "Brightness 5");
        assertTrue(Host.until(() -> board.count("name: \"GPIO17\" direct: 1 defvalue: 0 val: 0") == 1, 3000));
        assertEquals(1, board.count("name: \"GPIO21\" direct: 1 defvalue: 0 val: 1"));
    }

    @Test
    public void languageSheetStoresTheChoiceAndTheNextScreenUsesIt() {
        Activity activity = connectAndOpenSettings();
        SecurityManager previous = System.getSecurityManager();
        // changeLanguage ends the process; the host holds that exit back
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            activity.findViewById(R.id.rl_lauguage).performClick();
            Host.run(50);
            Host.viewWithText(activity, "Deutsch").performClick();
        } catch (SecurityException expected) {
            // the exit that was held back
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(4, activity.getSharedPreferences("language", Context.MODE_PRIVATE).getInt("language", -1));
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Activity next = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(Locale.GERMANY, next.getResources().getConfiguration().locale);
    }

    @Test
    public void deviceListRowOpensTheListFromSettingsAndItsButtonComesBack() {
        Activity activity = connectAndOpenSettings();
        activity.findViewById(R.id.rl_switch_speaker).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("from_setting", false));
        assertTrue(activity.isFinishing());
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        list.findViewById(R.id.btn_files).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void updateRowShowsTheUpdateDialogAndBackLeaves() {
        Activity activity = connectAndOpenSettings();
        activity.findViewById(R.id.rl_update).performClick();
        assertTrue(Host.texts(activity).contains("This is the latest version"));
        Host.viewWithText(activity, "OK").performClick();
        ((SettingActivity) activity).back(null);
        assertTrue(activity.isFinishing());
    }
}
