/*
 * Runs the live preview screen for a networked camera at AppContext's connectedIP. It drives a
 * CameraOperation that streams into a SurfaceView, takes snapshots and recordings, and sizes the
 * surface from the video layout reported through onNewLayout. Three handlers share the work:
 * delayHander auto-hides the menu and fires a replay timeout, mRecordingHandler ticks the record
 * clock and scans finished files, and m_handler receives player and network events. onResume
 * starts playback and arms a 3-second PLAY_TIMEOUT, which m_handler cancels on a Vout event or
 * which calls rePlay. onPause stops playback. A board callback can also trigger snapshots.
 */
package com.fenverio.endoscope.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.BuildConfig;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.Device;
import com.fenverio.endoscope.utils.CameraBroadCtrl;
import com.fenverio.endoscope.utils.FileUtil;
import com.fenverio.endoscope.utils.NetworkUtil;
import com.fenverio.endoscope.utils.TimeUtils;
import com.fenverio.endoscope.widget.photoselector.ui.PhotoSelectorActivity;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.utils.CameraOperation;
import com.fenverio.utils.FTRCallback;

import java.io.File;
import java.util.Calendar;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer.Event;

/**
 * Implements IVLCVout.Callback so video layout changes reach onNewLayout, which feeds the geometry
 * fields used by changeSurfaceSize.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener, IVLCVout.Callback {

    private static final String TAG = "CameraActivity";

    /**
     * Minimum gap in milliseconds between two accepted photo taps. Taps at 1000 ms and 1500 ms
     * differ by 500, which is not above 600, so the second tap is ignored.
     */
    public static final int MIN_CLICK_DELAY_TIME = 600;

    private TextView recordSecondsTextView;
    private TextView videoFrameTextView;
    private View menuLayout;
    private View fullScreenBtn;
    // 录像开始时间
    private long recordStartTime = -1;
    /**
     * Counts back presses inside a 2-second window; mHandler message 0 resets it to zero.
     */
    private int backPressedTimes = 0;
    private TextView batchsnapTextView;
    private ImageView shutterImageView;

    private FrameLayout mSurfaceFrame;
    private SurfaceView surfaceView;

    private SurfaceHolder surfaceHolder;

    /**
     * Decides whether the shutter path records or snaps. When true, photo requests from the camera
     * board are ignored.
     */
    public boolean isRecordMode = false;

    private Context mContext = null;
    /**
     * Video geometry stored by onNewLayout and read by changeSurfaceSize. It stays zero until the
     * first layout arrives, and changeSurfaceSize returns early while it is zero.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    /**
     * Sample aspect ratio numerator and denominator. Equal values are treated as square pixels.
     */
    private int mSarNum;
    private int mSarDen;
    /**
     * Current visibility of the overlay controls; a single tap flips it.
     */
    private boolean m_ControlViewFlag = true;
    private CameraOperation cameraOperation = null;

    /**
     * Time of the last accepted photo tap, compared against MIN_CLICK_DELAY_TIME.
     */
    private long lastClickTime = 0;
    /**
     * Message codes for mRecordingHandler only; the other handlers reuse small integers with
     * different meanings.
     */
    private static final int UPDATE_RECORDING_TIME = 1;
    private static final int SCAN_RECORDING_FILE = 2;

    private View ledCtrlBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_camera);
        view_init();
        // m_handler is handed to CameraOperation, so player and network events come back to
        // m_handler's handleMessage.
        cameraOperation = new CameraOperation(this, AppContext.getInstance().connectedIP, m_handler);
        if (cameraOperation == null) {
            finish();
        }
        // init runs here, before onResume configures and starts playback on the same instance.
        cameraOperation.init();
        fullScreenBtn.setOnClickListener(this);
        mGestureDetector = new GestureDetector(this, gestureListener);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        // Registers this activity with AppContext so other code can reach the running camera
        // screen.
        AppContext.getInstance().setCammeraContext(this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private GestureDetector mGestureDetector;
    /**
     * Selects the scaling branch in changeSurfaceSize. onResume resets it to SURFACE_YUV_720p or
     * SURFACE_BEST_FIT, and resizeVideo toggles it with SURFACE_FILL.
     */
    private int mCurrentSize = 0;
    private final int SURFACE_BEST_FIT = 0;
    private final int SURFACE_FIT_HORIZONTAL = 1;
    private final int SURFACE_FIT_VERTICAL = 2;
    private final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    private static final int SURFACE_YUV_720p = 7;

    // a single tap toggles the on-screen controls
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (MotionEvent.ACTION_UP == e.getAction()) {
                m_ControlViewFlag = !m_ControlViewFlag;
                setViewsVisible(m_ControlViewFlag);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the gesture detector, and its return value decides whether the
        // event counts as consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * re_camera goes through takePhotoOrRecord, so the same tap throttle and record-mode rules
     * apply; btn_menu slides the menu.
     */
    public void onTabClicked(View v){
        switch (v.getId()){
            case R.id.re_camera:
                takePhotoOrRecord();
                break;
            case R.id.btn_menu:
                WmpBox_Menu_Visible();
                break;
        }
    }

    /**
     * True while the menu is shown. bindChildAnimation flips it before building the slide, so it
     * always describes the state being animated to.
     */
    boolean menuExpanded = true;
    private final int VIEW_MENU = 0;
    private final int PLAY_TIMEOUT = 1;
    /**
     * VIEW_MENU collapses an expanded menu after its 5-second delay, and PLAY_TIMEOUT restarts
     * playback through rePlay.
     */
    private Handler delayHander = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case VIEW_MENU:
                    if (menuExpanded) {
                        WmpBox_Menu_Visible();
                    }
                    break;
                case PLAY_TIMEOUT:
                    rePlay();
                    break;
            }
        }
    };

    /**
     * Cancels any pending auto-hide, then toggles the menu with a 500 ms slide. When the delayed
     * VIEW_MENU later fires with the menu expanded, it lands here again and collapses it.
     */
    public void WmpBox_Menu_Visible(){
        delayHander.removeMessages(VIEW_MENU);
        bindChildAnimation(menuLayout,500);
        delayHander.sendEmptyMessageDelayed(VIEW_MENU, 5 * 1000);
    }


    /**
     * Record mode toggles recording with no throttle. Photo mode accepts a tap only if more than
     * 600 ms have passed since the last accepted one, and only then moves lastClickTime forward.
     */
    private void takePhotoOrRecord() {
        if (isRecordMode) {
            record();
        } else {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long tmp = currentTime - lastClickTime;
            Log.i(TAG, "time:" + tmp);
            if (tmp > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                takePhoto();
            }
        }
    }

    /**
     * Runs takePhotoDo on a background thread, because it blocks for at least one second in
     * chd_wmpbox_playmusic before the snapshot call.
     */
    private void takePhoto() {
        final boolean[] ret = {false};
        new AsyncTask<Integer, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Integer... integers) {
                return takePhotoDo();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                ret[0] = aBoolean;
                super.onPostExecute(aBoolean);
            }
        }.execute();
    }

    /**
     * The file name is the current time formatted with DEFAULT_DATE_FORMAT2, placed under the snap
     * folder of APP_BASE_PATH. The shutter sound plays and blocks before the capture. The snapshot
     * uses the current width and height from the camera parameters. The media scan is given the
     * same base path with ".png" added.
     */
    public boolean takePhotoDo() {
        String path = AppContext.APP_BASE_PATH + "snap"+ File.separator;
        String filename = TimeUtils.getCurrentTimeInString(TimeUtils.DEFAULT_DATE_FORMAT2);
        Log.i(TAG,"path: " + path + "filename: " + filename);
        chd_wmpbox_playmusic();
        boolean ret = cameraOperation.takeSnapShot(path + filename, AppContext.getInstance().getCameraParam().curWidth, AppContext.getInstance().getCameraParam().curHeight);
        FileUtil.fileScan(this, path + filename + ".png");
        return ret;
    }

    /**
     * Toggles recording. Stopping cancels the clock tick, resets recordStartTime to -1 and
     * schedules a media scan of the finished file. Starting calls toggleRecord first and only then
     * reads the record name, so the name belongs to the recording just begun.
     */
    public void record() {
        if (recording) {
            recordSecondsTextView.setVisibility(View.GONE);
            mRecordingHandler.removeMessages(UPDATE_RECORDING_TIME);
            cameraOperation.toggleRecord();
            recording = false;
            recordStartTime = -1;

            Message msg = Message.obtain();
            msg.what=SCAN_RECORDING_FILE;
            msg.obj = recordName;
            // The scan runs 200 ms after the stop, with the name captured when recording started.
            mRecordingHandler.sendMessageDelayed(msg,200);
        } else {
            cameraOperation.toggleRecord();
            recordName = cameraOperation.getCurRecordName();

            recordSecondsTextView.setText("00:00:00");
            recordSecondsTextView.setVisibility(View.VISIBLE);
            mRecordingHandler.sendEmptyMessageDelayed(UPDATE_RECORDING_TIME, 1000);

            // recordStartTime becomes today's midnight, to the second, so formatting it shows
            // 00:00:00. Each one-second tick adds 1000, so after 65 ticks it holds midnight plus
            // 65000 ms, which formats as elapsed time.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            recordStartTime = calendar.getTimeInMillis();

            recording = true;
        }
        // Updates the shutter icon to match the new recording state.
        setRecordButtonState(recording);
    }

    /**
     * The record timer is only touched while recording, so toggling the controls never shows a
     * stale timer. The shutter view is optional in the layout, hence the null check.
     */
    private void setViewsVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        fullScreenBtn.setVisibility(visibility);
        menuLayout.setVisibility(visibility);
        if (recording) {
            recordSecondsTextView.setVisibility(visibility);
        }
        videoFrameTextView.setVisibility(visibility);
        if (shutterImageView != null) {
            shutterImageView.setVisibility(visibility);
        }
    }

    /**
     * UPDATE_RECORDING_TIME advances the clock by one second and reschedules itself.
     * SCAN_RECORDING_FILE hands the stored record name to FileUtil.fileScan.
     */
    private Handler mRecordingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_RECORDING_TIME:
                    recordStartTime += 1000;
                    // The tick chain continues only while the text view exists and the start time
                    // is positive; record() ends it by removing pending ticks.
                    if (recordSecondsTextView != null && recordStartTime > 0) {
                        String s = TimeUtils.getTime(recordStartTime, TimeUtils.RECORD_DATE_FORMAT);
                        recordSecondsTextView.setText(s);
                        sendEmptyMessageDelayed(UPDATE_RECORDING_TIME, 1000);
                    }
                    break;
                case SCAN_RECORDING_FILE:
                    String file = (String) msg.obj;
                    if(null != file) {
                        FileUtil.fileScan(mContext, file);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * True between starting and stopping a recording. While set, onClick blocks the files,
     * settings and full-screen actions and any switch to photo mode.
     */
    private boolean recording = false;
    private String recordName = null;

    /**
     * While recording, the icon is the stop drawable. Otherwise the second setImageResource call
     * replaces the first, so the visible icon is selector_record.
     */
    public void setRecordButtonState(boolean recording) {
        if (shutterImageView != null) {
            if (recording) {
                shutterImageView.setImageResource(R.drawable.tool_rec_stop);
            } else {
                shutterImageView.setImageResource(R.drawable.tool_rec);
                shutterImageView.setImageResource(R.drawable.selector_record);
            }

        }
    }

    /**
     * Shows which action the shutter performs in the chosen mode: the record selector or the photo
     * selector.
     */
    public void setShutterImageView(boolean isRecord) {
        if (shutterImageView != null) {
            if (isRecord) {
                shutterImageView.setImageResource(R.drawable.selector_record);
            } else {
                shutterImageView.setImageResource(R.drawable.selector_shutter);
            }
        }
    }

    /**
     * Message 0, sent 2 seconds after each back press, clears the press counter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    backPressedTimes = 0;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Looks up the views, routes the five toolbar buttons to onClick and prepares the surface
     * holder that changeSurfaceSize later resizes.
     */
    private void view_init() {
        fullScreenBtn = findViewById(R.id.FullScreenBtn);
        menuLayout = findViewById(R.id.ly_menu_content);
        recordSecondsTextView = (TextView) findViewById(R.id.RecordTextView);
        batchsnapTextView = (TextView) findViewById(R.id.BatchsnapTextView);
        videoFrameTextView = (TextView) findViewById(R.id.Video_FrameTextView);
        ledCtrlBtn = findViewById(R.id.btn_ledctrl);
        shutterImageView = (ImageView) findViewById(R.id.quick_option_iv);
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        surfaceView = (SurfaceView) findViewById(R.id.surface_play);

        findViewById(R.id.btn_take_photo).setOnClickListener(this);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_files).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        findViewById(R.id.btn_ledctrl).setOnClickListener(this);

        // The LED button becomes visible when the connected device's wifiName or the build flavour
        // starts with one of the listed prefixes; otherwise it keeps the visibility set in the
        // layout.
        Device device = AppContext.getInstance().getDevice(AppContext.getInstance().connectedIP);
        if ((device != null && device.wifiName != null &&  (device.wifiName.startsWith("WIFI_EYE") || device.wifiName.startsWith("FTR")))
                || BuildConfig.FLAVOR.startsWith("WIFI_EYE") || BuildConfig.FLAVOR.startsWith("FTR_Camera")) {
            findViewById(R.id.btn_ledctrl).setVisibility(View.VISIBLE);
        }

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBX_8888);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_take_photo:
                if (recording) {
                    Toast.makeText(this, R.string.recording, Toast.LENGTH_SHORT).show();
                } else {
                    isRecordMode = false;
                    if (shutterImageView != null) {
                        setShutterImageView(false);
                        Toast.makeText(this, R.string.mdoe_take_photo, Toast.LENGTH_SHORT).show();
                    } else {
                        takePhotoOrRecord();
                    }
                }
                break;
            case R.id.btn_record:
                if (shutterImageView != null) {
                    if (!recording) {
                        isRecordMode = true;
                        setShutterImageView(true);
                        Toast.makeText(this, R.string.mode_record, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    isRecordMode = true;
                    takePhotoOrRecord();
                }
                break;
            case R.id.btn_files: {
                if (recording) {
                    Toast.makeText(this, R.string.recording, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, PhotoSelectorActivity.class);
                    startActivity(intent);
                }
            }
            break;
            case R.id.btn_settings:
                if (recording) {
                    Toast.makeText(this, R.string.recording, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, SettingActivity.class));
                }
                break;
            case R.id.btn_ledctrl:
                ledCtrl();
                break;
            case R.id.FullScreenBtn:
                if (recording) {
                    Toast.makeText(this, R.string.recording, Toast.LENGTH_SHORT).show();
                } else {
                    resizeVideo();

                }
                break;
        }
    }


    /**
     * Cycles LED brightness through 0 to 5, stored under "camera_bright" in the default
     * preferences. The default of 0 makes the first press send 1, and a stored 5 wraps to 0.
     */
    private void ledCtrl() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int bright = pref.getInt("camera_bright", 0);
        bright = (bright + 1) % 6;
        pref.edit().putInt("camera_bright", bright).apply();
        CameraBroadCtrl.getInstance().setBright(bright);
    }

    /**
     * Alternates between SURFACE_FILL and the default mode, which is SURFACE_YUV_720p when
     * curYUV720p is set and SURFACE_BEST_FIT otherwise, then re-lays out the surface.
     */
    private void resizeVideo() {
        if (mCurrentSize == SURFACE_FILL) {
            if (AppContext.getInstance().curYUV720p) {
                mCurrentSize = SURFACE_YUV_720p;
            } else {
                mCurrentSize = SURFACE_BEST_FIT;
            }
        } else {
            mCurrentSize = SURFACE_FILL;
        }
        changeSurfaceSize();
    }

    /**
     * Creates a player for the shutter sound, starts it, blocks the calling thread for one
     * second, then releases the player.
     */
    private void chd_wmpbox_playmusic() {
        MediaPlayer music = MediaPlayer.create(this, R.raw.kaca);
        music.start();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        music.release();
    }



    @Override
    protected void onResume() {
        super.onResume();
        AppContext.getInstance().setCameraActivityRunStatus(true);
        if (AppContext.getInstance().connectedIP != "" ) {
            if (AppContext.getInstance().curYUV720p) {
                mCurrentSize = SURFACE_YUV_720p;
            } else {
                mCurrentSize = SURFACE_BEST_FIT;
            }
            isForeground = true;
            cameraOperation.setConnectIP(AppContext.getInstance().connectedIP);
            cameraOperation.setConnectting(true);
            cameraOperation.setPlayParam();
            cameraOperation.attachSurface(mSurfaceFrame, surfaceView);
            cameraOperation.startPlay();
            // replay if no video output shows up within 3 seconds
            delayHander.sendEmptyMessageDelayed(PLAY_TIMEOUT, 3000);
            CameraBroadCtrl.getInstance().setMsgCallback(mCameraBroadCtrlCallback);
        }
    }

    @Override
    public void onBackPressed() {
        backPressedTimes++;
        mHandler.sendEmptyMessageDelayed(0, 2000);
        if (backPressedTimes > 1) {
            mHandler.removeMessages(0);
            finish();
        } else {
            Toast.makeText(this, R.string.press_more_to_finish, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only between onResume and onPause; m_handler's reconnect case requires it.
     */
    private Boolean isForeground = false;

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getInstance().setCameraActivityRunStatus(false);
        isForeground = false;
        delayHander.removeMessages(PLAY_TIMEOUT);
        cameraOperation.detachSurface();
        cameraOperation.stopPlay();

        CameraBroadCtrl.getInstance().setMsgCallback(null);
        AppContext.getInstance().setScanResultCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraOperation.destroy();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips menuExpanded first, so createAnimation builds the slide for the new state. Expanding
     * arms the 5-second auto-hide, and collapsing cancels it. The listener methods are empty.
     */
    private void bindChildAnimation(final View view, long duration) {
        menuExpanded = !menuExpanded;
        Animation animation = createAnimation(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        if (menuExpanded) {
            delayHander.sendEmptyMessageDelayed(VIEW_MENU, 5 * 1000);
        } else {
            delayHander.removeMessages(VIEW_MENU);
        }
        view.startAnimation(animation);
    }

    /**
     * Expanding slides from one view width to the left (-1.0 relative to self) to its place.
     * Collapsing slides the other way. fillAfter keeps the view at the end position, since its
     * layout position never moves.
     */
    private Animation createAnimation(long duration) {
        TranslateAnimation translate;
        AnimationSet set = new AnimationSet(true);

        if (menuExpanded) {
            translate = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        } else {
            translate = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        }
        translate.setDuration(duration);
        set.addAnimation(translate);
        set.setFillAfter(true);
        return set;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void changeSurfaceSize() {
        // get screen size
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();
        double dw = sw;
        double dh = sh;
        // swap the sides when they do not match the orientation
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps the sides when the decor view's shape disagrees with the orientation, for example
        // a 1920x1080 decor reported while in portrait.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }
        double ar;
        double vw;
        // With sar 16:15 and a visible area of 720x576, vw = 768 and ar = 768/576, about 1.333.
        if (mSarDen == mSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth
                    / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mSarNum / mSarDen;
            ar = vw / mVideoVisibleHeight;
        }
        // calculate display aspect ratio
        double dar = dw / dh;
        // In SURFACE_BEST_FIT on a 1920x1080 screen (dar about 1.778) with ar 1.333, dar is
        // larger, so dw = 1080 * 1.333 = 1440 and the box becomes 1440x1080.
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
            // When the screen is wider than 16:9, the width uses ar - 0.2, about 1.578. On
            // 2400x1080 that gives dw of about 1704, and on narrower screens dh = dw / (16/9).
            case SURFACE_YUV_720p:

                ar = 16.0 / 9.0;
                if (dar < ar) {

                    dh = dw / ar;
                } else {
                    dw = dh * (ar - 0.2);
                }
                break;

        }
        // set display size
        surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // The surface is scaled by full over visible size so the visible part fills the box. A
        // height of 1088 with 1080 visible and dh 1080 gives 1088, and the frame height
        // floor(1080) crops the extra 8 rows.
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        surfaceView.setLayoutParams(lp);
        // set frame size (crop if necessary)
        lp = mSurfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mSurfaceFrame.setLayoutParams(lp);

        surfaceView.invalidate();
    }

    /**
     * Receives events from CameraOperation, plus the layout message posted by onNewLayout. Paused
     * and Stopped are only logged, and EndReached goes to endReached.
     */
    private final Handler m_handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Event.Paused:
                    Log.i(TAG, "MediaPlayer.Event.Paused");
                    break;
                case Event.Stopped:
                    Log.i(TAG, "MediaPlayer.Event.Stopped");
                    break;
                case Event.EndReached:
                    Log.i(TAG, "MediaPlayer.Event.EndReached");
                    endReached();
                    break;
                // Posted by onNewLayout, so the surface is resized from this handler rather than
                // inside the video callback.
                case 65539:
                    changeSurfaceSize();
                    break;

                // reconnect when the phone is on the camera's network again
                case CameraOperation.WIFI_AVAILABLE:
                    // Restarts only when no connection attempt is active, the screen is in the
                    // foreground, and the local address starts with the first nine characters of
                    // connectedIP.
                    if (!cameraOperation.isConnectting() && isForeground && AppContext.getInstance().connectedIP != "" && NetworkUtil.getLocalIpAddress(CameraActivity.this).startsWith(AppContext.getInstance().connectedIP.substring(0, 9))) {
                        cameraOperation.setConnectting(true);
                        cameraOperation.startPlay();
                    }
                    break;

                // Clearing the connecting flag lets a later WIFI_AVAILABLE restart playback.
                case CameraOperation.WIFI_INAVAILABLE:
                    Toast.makeText(CameraActivity.this, R.string.wifi_lost, Toast.LENGTH_SHORT).show();
                    cameraOperation.setConnectting(false);
                    cameraOperation.stopPlay();
                    break;

                case CameraOperation.WIFI_LOW_STRENGTH:
                    Toast.makeText(CameraActivity.this, R.string.wifi_low_strength, Toast.LENGTH_SHORT).show();
                    break;

                // video output is up, cancel the replay timeout
                case Event.Vout:
                    delayHander.removeMessages(PLAY_TIMEOUT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Marks the connection as dropped and registers m_scanResultCallback, so the next suitable
     * scan result schedules a replay.
     */
    private void endReached() {
        cameraOperation.setConnectting(false);
        Toast.makeText(AppContext.getInstance(), R.string.connect_lost, Toast.LENGTH_SHORT).show();
        AppContext.getInstance().setScanResultCallback(m_scanResultCallback);
    }

    /**
     * Tears playback down completely and rebuilds it in onResume's order. It re-arms the 3-second
     * timeout, so it retries every 3 seconds until m_handler's Vout case cancels it or onPause
     * removes it.
     */
    private void rePlay() {
        cameraOperation.detachSurface();
        cameraOperation.stopPlay();


        cameraOperation.setConnectIP(AppContext.getInstance().connectedIP);
        cameraOperation.setConnectting(true);
        cameraOperation.setPlayParam();
        cameraOperation.attachSurface(mSurfaceFrame, surfaceView);
        cameraOperation.startPlay();
        // replay if no video output shows up within 3 seconds
        delayHander.sendEmptyMessageDelayed(PLAY_TIMEOUT, 3000);
    }

    /**
     * Expects a MediaDeviceMessage. Any camera status other than CLOSED or INIT schedules a replay
     * 100 ms later and unregisters this callback, so one loss leads to one scheduled replay;
     * onPause unregisters it too, so no replay starts behind another screen. It always returns
     * null.
     */
    FTRCallback<Boolean> m_scanResultCallback = new FTRCallback<Boolean>() {
        @Override
        public Boolean process(Object object, int what, int param1, int parma2) {
            MediaDeviceMessageProtos.MediaDeviceMessage deviceMessage = (MediaDeviceMessageProtos.MediaDeviceMessage) object;
            if (deviceMessage.getCameraStatus() != MediaDeviceMessageProtos.MediaDeviceMessage.CameraStatus.CAMERA_STATUS_CLOSED
                    && deviceMessage.getCameraStatus() != MediaDeviceMessageProtos.MediaDeviceMessage.CameraStatus.CAMERA_STATUS_INIT) {
                delayHander.sendEmptyMessageDelayed(PLAY_TIMEOUT, 100);
                AppContext.getInstance().setScanResultCallback(null);
            }
            return null;
        }
    };
    /**
     * MSG_CAMERABROADCTRL_TAKEPHOTOS takes a snapshot only in photo mode. takePhotoDo runs directly
     * on the thread that delivers the callback, including its one-second sound wait. It always
     * returns 0.
     */
    private CameraBroadCtrl.CameraBroadCtrlCallback mCameraBroadCtrlCallback = new CameraBroadCtrl.CameraBroadCtrlCallback() {
        @Override
        public int process(int cmd, int param1, int param2) {
            switch (cmd) {
                // take photo request from the camera board
                case CameraBroadCtrl.MSG_CAMERABROADCTRL_TAKEPHOTOS:
                    if (!isRecordMode) {
                        takePhotoDo();
                    }
                    break;
            }
            return 0;
        }
    };

    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height == 0) {
            return;
        }
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visibleHeight;
        mVideoVisibleWidth = visibleWidth;
        mSarNum = sarNum;
        mSarDen = sarDen;
        m_handler.sendEmptyMessage(65539);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }
}
