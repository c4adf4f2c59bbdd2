/*
 * Tests CameraActivity against a CameraBoard on 127.0.0.1. @Before starts the board, registers the
 * shutter sound, and adds an HTTP-mode Device for that address. It then connects with broadInit
 * and opens the screen, waiting until the board has heard GPIO14 and the camera parameters report
 * a width of 640. Tests count the lines the board heard with board.count and list the files under
 * the snap and record folders of APP_BASE_PATH. @After pauses and stops the screen before
 * disconnecting and stopping the board.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenverio.endoscope.data.Device;
import com.fenverio.endoscope.ui.CameraActivity;
import com.fenverio.endoscope.ui.SettingActivity;
import com.fenverio.endoscope.widget.photoselector.ui.PhotoSelectorActivity;
import com.fenverio.standin.CameraBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static com.fenverio.endoscope.DiscoveryTest.networkIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen behind the licence gate: connected to the board stand-in with broadInit, as the gate would. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Replaced by a fresh instance in the tests that restart the board. The fresh instance's
     * counts start at zero.
     */
    private CameraBoard board;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void connect() throws Exception {
        board = new CameraBoard("127.0.0.1");
        board.start();
        Context context = RuntimeEnvironment.getApplication();
        Host.addSound(context, R.raw.kaca);
        Device device = new Device(2, "127.0.0.1", CameraBoard.HTTP_PORT);
        device.transMode = Device.TRANS_MODE_HTTP;
        AppContext.getInstance().addDevice(device);
        AppContext.getInstance().broadInit("127.0.0.1");
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        // Both conditions must hold: the connect's GPIO14 read has reached the board, and the
        // parameters give 640, which the 4:3 and image-size checks rely on.
        assertTrue(Host.until(() -> board.count("GPIO14") > 0 && AppContext.getInstance().getCameraParam().curWidth == 640, 5000));
    }

    @After
    public void stop() {
        // Paused and stopped but not destroyed. This happens before broadDeInit and board.stop.
        controller.pause().stop();
        AppContext.getInstance().broadDeInit();
        board.stop();
    }



    /**
     * listFiles returns null when the folder does not exist, so an empty array stands in for it.
     * Counts then read 0 before the first photo or recording.
     */
    private static File[] files(String folder) {
        File[] files = new File(AppContext.APP_BASE_PATH + folder).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void liveViewPlaysTheStreamAndTheVoutEventCancelsTheReplay() {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        View frame = activity.findViewById(R.id.player_surface_frame);
        // The frame's height stays 0 until the picture has been fitted, so the ratio below would
        // divide by zero without this wait.
        assertTrue(Host.until(() -> frame.getLayoutParams().height > 0, 3000));
        // the 640x480 picture is fitted to the screen at 4:3
        assertEquals(4.0 / 3.0, (double) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.02);
        // full screen fills the whole screen, and a second press fits the picture again
        activity.findViewById(R.id.FullScreenBtn).performClick();
        View decor = activity.getWindow().getDecorView();
        // Compared as larger and smaller side, so the check holds in either orientation.
        assertEquals(Math.max(decor.getWidth(), decor.getHeight()), Math.max(frame.getLayoutParams().width, frame.getLayoutParams().height));
        assertEquals(Math.min(decor.getWidth(), decor.getHeight()), Math.min(frame.getLayoutParams().width, frame.getLayoutParams().height));
        activity.findViewById(R.id.FullScreenBtn).performClick();
        assertEquals(4.0 / 3.0, (double) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.02);
        Host.run(4000);
        // After 4 s the count is still 1, so no second stream request was made while the stream
        // played.
        assertEquals(1, board.count("action=stream"));

        board.stop();
        // Stopping the board must produce the "Connection lost" toast within 5 s.
        assertTrue(Host.until(() -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aLostStreamPlaysAgainWhenTheCameraAnnouncesItself() throws Exception {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        board.stop();
        Host.run(1500);
        // A new instance whose counts start at zero, so any "action=stream" it hears is a new
        // request.
        board = new CameraBoard("127.0.0.1");
        board.start();
        // the stream ended, so the next announcement of an open camera schedules a replay
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 6000));
    }

    @Test
    public void aLostStreamStaysStoppedBehindAnotherScreenAndPlaysOnReturn() throws Exception {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        board.stop();
        assertTrue(Host.until(() -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Paused after the loss. 4 s with the board back must bring no request, and resuming must
        // bring one within 3 s.
        controller.pause();
        board = new CameraBoard("127.0.0.1");
        board.start();
        Host.run(4000);
        assertEquals(0, board.count("action=stream"));
        controller.resume();
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
    }

    @Test
    public void wifiEventsShowToastsAndTheCamerasNetworkComingBackReplays() throws Exception {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        // networkIntent, from DiscoveryTest, builds the network-state broadcast for the given
        // state.
        activity.sendBroadcast(networkIntent(NetworkInfo.State.DISCONNECTED));
        Host.run(100);
        assertEquals("Wi-Fi lost", ShadowToast.getTextOfLatestToast());
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        activity.sendBroadcast(networkIntent(NetworkInfo.State.CONNECTED));
        assertTrue(Host.until(() -> board.count("action=stream") == 2, 3000));
        // The RSSI broadcast carries no extras and must still produce the weak-signal toast.
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        Host.run(100);
        assertEquals("Wi-Fi signal is weak", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoTapWritesTheBoardsPictureAsAPngThatThePhotoBrowserListsAndASecondTapWithin600msDoesNot() throws Exception {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        Host.run(1000);
        List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        // Collects the shadow of every media player created from here on, so the shutter sound's
        // player can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        View shutter = activity.findViewById(R.id.re_camera);
        shutter.performClick();
        // Two presses with no delay between them must give one file, because the second falls
        // within 600 ms of the first.
        shutter.performClick();
        assertTrue(Host.until(() -> files("snap").length == 1, 5000));
        // 1.5 s covers the 200 ms sound and any late second photo.
        Host.run(1500);
        // the shutter sound's player is released once it has played
        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        File png = files("snap")[0];
        // The name is eight digits, an underscore, six digits, then .png.
        assertTrue(png.getName().matches("\\d{8}_\\d{6}\\.png"));
        BufferedImage image = ImageIO.read(png);
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        // the board's picture: a light round shape in the middle of a dark red field
        Color middle = new Color(image.getRGB(320, 240));
        Color corner = new Color(image.getRGB(10, 10));
        // The thresholds are 0xA0 = 160 and 0x60 = 96: a green middle above 160, and a corner with
        // green below 96 and red above 96.
        assertTrue(middle.getGreen() > 0xA0 && corner.getGreen() < 0x60 && corner.getRed() > 0x60);

        // Inserts the media row that the photo browser's query reads, so the grid can list the
        // file.
        PhotoBrowserTest.mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "snap", png.getName(), png.length());
        Activity browser = Robolectric.buildActivity(PhotoSelectorActivity.class).setup().get();
        Host.run(200);
        assertEquals(1, ((GridView) browser.findViewById(R.id.gv_photos)).getAdapter().getCount());
    }

    /** A finger's tap on the screen at x, y. */
    private void tap(float x, float y) {
        // Down and up at the same point, with the up 50 ms later in event time. The 400 ms of
        // looper time then runs the tap's handling.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(400);
    }

    @Test
    public void aTapWhereTheHiddenShutterWasBringsTheControlsBackAndTakesNoPhoto() {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        View shutter = activity.findViewById(R.id.quick_option_iv);
        int[] at = new int[2];
        shutter.getLocationInWindow(at);
        View decor = activity.getWindow().getDecorView();
        // A tap in the middle hides the controls, the shutter with them.
        tap(decor.getWidth() / 2f, decor.getHeight() / 2f);
        assertEquals(View.GONE, shutter.getVisibility());

        // Taps where the shutter was while it is GONE. This brings back the shutter and the menu,
        // and 1.5 s later there must still be no photo.
        tap(at[0] + shutter.getWidth() / 2f, at[1] + shutter.getHeight() / 2f);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_menu_content).getVisibility());
        Host.run(1500);
        assertEquals(0, files("snap").length);
    }

    @Test
    public void recordTapsMakeOneAviAndTheTimerTicks() {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        Host.run(1000);
        // Record mode first. The shutter press then starts the recording and shows the timer at
        // 00:00:00.
        activity.findViewById(R.id.btn_record).performClick();
        activity.findViewById(R.id.re_camera).performClick();
        TextView timer = (TextView) activity.findViewById(R.id.RecordTextView);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals("00:00:00", timer.getText().toString());
        Host.run(2100);
        // After 2100 ms the timer shows whole seconds: 2.1 s reads 00:00:02.
        assertEquals("00:00:02", timer.getText().toString());
        // The second press stops the recording and hides the timer. After 300 ms exactly one
        // non-empty .avi exists, and its path is the only one given to the media scanner.
        activity.findViewById(R.id.re_camera).performClick();
        assertEquals(View.GONE, timer.getVisibility());
        Host.run(300);
        File[] avi = files("record");
        assertEquals(1, avi.length);
        assertTrue(avi[0].getName().endsWith(".avi"));
        assertTrue(avi[0].length() > 0);
        assertEquals(Collections.singleton(avi[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void boardPhotoKeyTakesAPhotoInPhotoModeOnly() throws Exception {
        assertTrue(Host.until(() -> board.count("action=stream") > 0, 3000));
        // the key read that the connect sent is no key press
        Host.run(1500);
        assertEquals(0, files("snap").length);
        // GPIO14 with value 1 from the board is a key press, which in photo mode writes one snap.
        board.sendGpio("GPIO14", 1);
        assertTrue(Host.until(() -> files("snap").length == 1, 5000));

        // In record mode the same key press must leave the snap count at 1 after 2 s.
        activity.findViewById(R.id.btn_record).performClick();
        board.sendGpio("GPIO14", 1);
        Host.run(2000);
        assertEquals(1, files("snap").length);
    }

    @Test
    public void startappReplyBringsTheAppToTheFrontInsteadOfAPhoto() throws Exception {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        other.pkgList = new String[] {"com.other.app"};
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager reports another package as the only foreground process, so
        // this app is not in front.
        shadowOf(am).setProcesses(Collections.singletonList(other));
        Host.run(500);
        // The startapp_camera reply must start DeviceListActivity within 3 s, and 1.5 s later
        // still no photo may exist.
        board.sendGpio("startapp_camera", 1);
        assertTrue(Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.fenverio.endoscope.ui.DeviceListActivity", launch.getComponent().getClassName());
        Host.run(1500);
        assertEquals(0, files("snap").length);
    }

    @Test
    public void ledButtonCyclesTheBrightnessOnTheBoard() {
        View led = activity.findViewById(R.id.btn_ledctrl);
        led.performClick();
        // The first press sends GPIO21 with val 0 and GPIO20 with val 1.
        assertTrue(Host.until(() -> board.count("name: \"GPIO21\" direct: 1 defvalue: 0 val: 0") > 0, 3000));
        assertTrue(board.count("name: \"GPIO20\" direct: 1 defvalue: 0 val: 1") > 0);
        // Five more presses make six in all. Each sends one MSG_TYPE_SETUP_GPIOPARAM, so the count
        // must reach exactly 6.
        for (int i = 0; i < 5; i++) {
            led.performClick();
        }
        // the sixth press wraps to level 0: every pin on
        assertTrue(Host.until(() -> board.count("MSG_TYPE_SETUP_GPIOPARAM") == 6, 3000));
        // heard is the board's list of received lines. Its last entry is the sixth press, which
        // must carry no "val: 0".
        String last = board.heard.get(board.heard.size() - 1);
        assertFalse(last.contains("val: 0"));
    }

    @Test
    public void menuSlidesAndFilesAndSettingsWaitForTheRecording() {
        View menu = activity.findViewById(R.id.ly_menu_content);
        activity.findViewById(R.id.btn_menu).performClick();
        // The menu button starts an animation on the menu content.
        assertNotNull(menu.getAnimation());

        activity.findViewById(R.id.btn_record).performClick();
        activity.findViewById(R.id.re_camera).performClick();
        activity.findViewById(R.id.btn_files).performClick();
        // While recording, Files shows the "Recording…" toast and Settings starts nothing.
        assertEquals("Recording…", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_settings).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the recording stops, Files opens the photo browser and Settings opens
        // SettingActivity.
        activity.findViewById(R.id.re_camera).performClick();
        activity.findViewById(R.id.btn_files).performClick();
        assertEquals(PhotoSelectorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        // The first back press leaves the screen open; only the second finishes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
