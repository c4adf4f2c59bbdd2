/*
 * Tests the settings screen against a CameraBoard that reports the YUV broad code. Each test
 * connects through broadInit, waits until a 640-pixel stream width reaches the app, and only then
 * builds SettingActivity. choose opens a row's sheet and taps an item found by its text, with
 * short Host.run pauses for the sheet to open and close. Checks look at the commands the board
 * counts, at stored preferences, labels and started intents. After each test, the app link and
 * WIFIChannel are torn down and the board is stopped.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenverio.endoscope.ui.DeviceListActivity;
import com.fenverio.endoscope.ui.SettingActivity;
import com.fenverio.endoscope.utils.WIFIChannel;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.standin.CameraBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and its LED sheet, connected to the board stand-in behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private CameraBoard board;

    @Before
    public void startBoard() throws Exception {
        board = new CameraBoard("127.0.0.1");
        // The broad code is set before start, so the board reports YUV from the first connection.
        board.broadCode = MediaDeviceMessage.BroadCode.BROAD_CODE_YUV;
        board.start();
    }

    @After
    public void stopBoard() {
        AppContext.getInstance().broadDeInit();
        // WIFIChannel is torn down along with the app link because the channel tests reach the
        // board through it.
        WIFIChannel.deinit();
        board.stop();
    }

    private Activity connectAndOpenSettings() {
        AppContext.getInstance().broadInit("127.0.0.1");
        // A width of 640 shows the board's stream parameters have arrived, so the screen is built
        // with them in place.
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
        // Choosing YUYV sends the 640x480 yuv command once.
        String yuv480 = "http: /?action=command&width=640&height=480&fps=25&format=yuv";
        assertTrue(Host.until(() -> board.count(yuv480) == 1, 3000));

        choose(activity, R.id.resolution, "1280x720");
        // With YUYV chosen, picking 1280x720 sends the same 640x480 yuv command a second time and
        // sets curYUV720p.
        assertTrue(Host.until(() -> board.count(yuv480) == 2, 3000));
        assertTrue(AppContext.getInstance().curYUV720p);

        choose(activity, R.id.pic_format, "MJPEG");
        choose(activity, R.id.resolution, "1280x720");
        // With MJPEG chosen, 1280x720 is asked for directly, and curYUV720p is cleared.
        assertTrue(Host.until(() -> board.count("width=1280&height=720&fps=25&format=mjpeg") == 1, 3000));
        assertFalse(AppContext.getInstance().curYUV720p);
    }

    @Test
    public void channelSheetSendsTheBoardsShellCommandsAndRestartsTheApp() {
        Activity activity = connectAndOpenSettings();
        assertEquals(6, AppContext.getInstance().getWifiChannelNo());
        choose(activity, R.id.channel, "Channel 6");
        // Choosing the channel already in use must send nothing; the 1500 ms wait gives any stray
        // command time to arrive.
        Host.run(1500);
        assertEquals(0, board.count("shell:"));

        choose(activity, R.id.channel, "Channel 3");
        // Moving to channel 3 sends two shell commands and no nvram_set.
        assertTrue(Host.until(() -> board.count("shell: /sbin/gen_hostapdconf.sh 3;/ftr/gen_hostapdconf.sh 3;killall hostapd") == 1, 5000));
        assertEquals(1, board.count("shell: /bin/echo 'channel=3'>/tmp/wifichannel"));
        assertEquals(0, board.count("nvram_set"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), restart.getComponent().getClassName());
        // The app restarts at DeviceListActivity with FLAG_ACTIVITY_CLEAR_TASK and clears
        // connectedIP.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", AppContext.getInstance().connectedIP);
        assertTrue(Host.until(() -> AppContext.getInstance().getWifiChannelNo() == 3, 3000));
    }

    @Test
    public void ledSheetSendsTheBrightness() {
        Activity activity = connectAndOpenSettings();
        choose(activity, R.id.camera_led_bright, "Brightness 5");
        // Brightness 5 sets GPIO17 to 0 and GPIO21 to 1, each once.
        assertTrue(Host.until(() -> board.count("name: \"GPIO17\" direct: 1 defvalue: 0 val: 0") == 1, 3000));
        assertEquals(1, board.count("name: \"GPIO21\" direct: 1 defvalue: 0 val: 1"));
    }

    /** The row, once a finger has dragged the sheet up to its end, fully on the screen. */
    private static View reachable(Activity activity, String item) {
        // Three upward drags, each from 5 pixels above the bottom of the window to bottom/11 in
        // ten 20 ms steps. With bottom = 1100, the moves go 1000, 900 and on down to 100, and the
        // release is at 100. The item passes only if its whole height is on screen afterwards.
        View decor = activity.getWindow().getDecorView();
        float x = decor.getWidth() / 2f;
        float bottom = decor.getHeight() - 5;
        for (int drag = 0; drag < 3; drag++) {
            long t = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
            for (int i = 1; i <= 10; i++) {
                activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, bottom - i * bottom / 11, 0));
            }
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, bottom / 11, 0));
            Host.run(500);
        }
        View row = Host.viewWithText(activity, item);
        Rect shown = new Rect();
        // The item text is the assertion message, so a failure names the row that could not be
        // reached.
        assertTrue(item, row != null && row.getHeight() > 0 && row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight());
        return row;
    }

    @Test
    public void theChannelSheetScrollsToItsLastRowsOnTheSmallScreenAndSideways() {
        // A landscape window of 640x360 dp, too short to show the whole channel sheet at once.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        Activity sideways = connectAndOpenSettings();
        sideways.findViewById(R.id.channel).performClick();
        Host.run(50);
        reachable(sideways, "Channel 11");
        reachable(sideways, "Cancel").performClick();
        Host.run(50);
        // After Cancel the sheet is gone, so the "Channel 11" row can no longer be found.
        assertNull(Host.viewWithText(sideways, "Channel 11"));

        // A small portrait window; a new activity is built under it, using the connection already
        // open.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-port");
        Activity upright = Robolectric.buildActivity(SettingActivity.class).setup().get();
        upright.findViewById(R.id.channel).performClick();
        Host.run(50);
        reachable(upright, "Cancel");
        reachable(upright, "Channel 11").performClick();
        // Tapping the last channel row after scrolling must still send the shell command for
        // channel 11.
        assertTrue(Host.until(() -> board.count("shell: /sbin/gen_hostapdconf.sh 11;") == 1, 5000));
    }

    @Test
    public void overTcpSheetStoresTheChoiceAndShowsItOnTheNextOpen() {
        Activity activity = connectAndOpenSettings();
        TextView label = (TextView) activity.findViewById(R.id.tv_overtcp);
        // The label shows "Enabled" until a choice is made; the new activity showing "Disabled"
        // proves the choice was stored, not just drawn.
        assertEquals("Enabled", label.getText().toString());
        choose(activity, R.id.ly_overtcp, "Disabled");
        assertEquals("Disabled", label.getText().toString());
        Activity next = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Disabled", ((TextView) next.findViewById(R.id.tv_overtcp)).getText().toString());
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
        // The choice is kept under key "language" in the preferences file of the same name;
        // "Deutsch" is stored as 4.
        assertEquals(4, activity.getSharedPreferences("language", Context.MODE_PRIVATE).getInt("language", -1));
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Activity next = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The next screen reads the stored choice and runs in Locale.GERMANY.
        assertEquals(Locale.GERMANY, next.getResources().getConfiguration().locale);
    }

    @Test
    public void deviceListRowOpensTheListFromSettingsAndItsButtonComesBack() {
        Activity activity = connectAndOpenSettings();
        activity.findViewById(R.id.rl_switch_speaker).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent to the device list carries from_setting=true, and the settings screen
        // finishes.
        assertTrue(intent.getBooleanExtra("from_setting", false));
        assertTrue(activity.isFinishing());
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        // Built from that intent, the list's btn_files button finishes the list instead of opening
        // anything.
        list.findViewById(R.id.btn_files).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void updateRowShowsTheUpdateDialogAndBackLeaves() {
        Activity activity = connectAndOpenSettings();
        activity.findViewById(R.id.rl_update).performClick();
        // The update row opens a dialog saying "This is the latest version", which OK dismisses
        // before back finishes the screen.
        assertTrue(Host.texts(activity).contains("This is the latest version"));
        Host.viewWithText(activity, "OK").performClick();
        ((SettingActivity) activity).back(null);
        assertTrue(activity.isFinishing());
    }
}
