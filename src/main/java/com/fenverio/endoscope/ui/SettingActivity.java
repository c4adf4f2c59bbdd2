/*
 * Shows and changes the connected camera's settings: picture format, resolution, Wi‑Fi channel,
 * LED brightness, a TCP flag and the app language, plus an update check. onCreate binds the rows
 * to onClick, and onResume refills every label from the shared CameraParam held by AppContext and
 * from preferences. Each click opens an ActionSheet picker whose callback saves a preference,
 * sends a command to the device, or both. Format and resolution share state: both lists are built
 * lazily from the camera's source map, and m_picformat holds the format key that setResolution
 * sends. Changing the channel or the language restarts the app.
 */
package com.fenverio.endoscope.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.BuildConfig;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.StreamParam;
import com.fenverio.endoscope.utils.CameraBroadCtrl;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.endoscope.utils.WIFIChannel;
import com.fenverio.endoscope.widget.ActionSheet;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.utils.FTRCallback;
import com.fenverio.utils.UpdateManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rows that open a picker or another screen when tapped; each is wired to onClick in onCreate.
     */
    private RelativeLayout rl_switch_picformat, rl_resolution,
            rl_channel, rl_device_list, rl_over_tcp, rl_switch_bright,
            rl_update ;

    /**
     * Value labels, rewritten by onResume and by the picker callbacks.
     */
    private TextView picformatTextView, resoluTextView, channelTextView,
            ssidTextView, tvOvertcp, brightTextView;
    private TextView tv_language;
    private UpdateManager manager = UpdateManager.getInstance();
    /**
     * "WIDTHxHEIGHT" strings for the format in m_picformat, filled by genResolutionList and
     * cleared only when a new format is picked.
     */
    private ArrayList<String> m_resolutionList = new ArrayList<String>();
    /**
     * Format key from the camera's source map; 1 is sent to the device as "mjpeg" and every other
     * value as "yuv".
     */
    private int m_picformat = 1;
    /**
     * Format labels in the source map's iteration order, so a picker index is also a map position.
     */
    private ArrayList<String> m_picformatList = new ArrayList<String>();
    private Handler m_handler = new Handler();
    private Button logoutBtn;
    /**
     * Eight language names whose positions are the integers stored under the "language"
     * preference.
     */
    private String[] lauguages;
    /**
     * DEFAULT through JAPAN are the same indexes 0–7 as the lauguages array; NONE is 8, one past
     * its end.
     */
    private static final int DEFAULT = 0;
    private static final int SIMPLIFIED_CHINESE = 1;
    private static final int TRADITIONAL_CHINESE = 2;
    private static final int ENGLISH = 3;
    private static final int GERMANY = 4;
    private static final int ENGLISHSPA = 5;
    private static final int FRANCE = 6;
    private static final int JAPAN = 7;
    private static final int NONE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The order of these entries defines the saved integer, so reordering them changes the
        // meaning of values already stored.
        lauguages = new String[8];
        lauguages[0] = getString(R.string.language_default);
        lauguages[1] = getString(R.string.language_chinese1);
        lauguages[2] = getString(R.string.language_chinese2);
        lauguages[3] = getString(R.string.language_english);
        lauguages[4] = getString(R.string.language_germany);
        lauguages[5] = getString(R.string.language_span);
        lauguages[6] = getString(R.string.language_france);
        lauguages[7] = getString(R.string.language_japanese);

        Resources resources = getResources();
        Log.d("tag",resources.getConfiguration().locale.toString());
        // With isConflict set in the saved state, the method returns before any view lookup or
        // listener setup.
        if (savedInstanceState != null
                && (savedInstanceState.getBoolean("isConflict", false)))
            return;

        TextView textViewMobileID = (TextView) findViewById(R.id.tv_mobileid);
        textViewMobileID.setText(AppContext.getInstance().getMobileUUID());

        rl_switch_picformat = (RelativeLayout) findViewById(R.id.pic_format);
        rl_resolution = (RelativeLayout) findViewById(R.id.resolution);
        rl_channel = (RelativeLayout) findViewById(R.id.channel);
        // The row with id rl_switch_speaker opens the device list, not a speaker setting.
        rl_device_list = (RelativeLayout) findViewById(R.id.rl_switch_speaker);
        rl_over_tcp = (RelativeLayout) findViewById(R.id.ly_overtcp);
        rl_switch_bright = (RelativeLayout) findViewById(R.id.camera_led_bright);
        rl_update = (RelativeLayout) findViewById(R.id.rl_update);
        tv_language = (TextView) findViewById(R.id.tv_language);
        setLanguageText();

        picformatTextView = (TextView) findViewById(R.id.tv_notice_pic_format);
        resoluTextView = (TextView) findViewById(R.id.iv_switch_open_notification);
        channelTextView = (TextView) findViewById(R.id.iv_switch_open_sound);
        ssidTextView = (TextView) findViewById(R.id.iv_ssid);
        tvOvertcp = (TextView) findViewById(R.id.tv_overtcp);
        brightTextView = (TextView) findViewById(R.id.iv_switch_open_bright_ctrl);

        rl_switch_picformat.setOnClickListener(this);
        rl_resolution.setOnClickListener(this);
        rl_channel.setOnClickListener(this);
        rl_device_list.setOnClickListener(this);
        rl_over_tcp.setOnClickListener(this);
        rl_switch_bright.setOnClickListener(this);

        rl_update.setOnClickListener(this);

        // Applies the ActionSheet style as the activity theme for the pickers this screen opens.
        setTheme(R.style.ActionSheetStyleiOS7);
        // The LED brightness row is only made visible in the FTR_Camera and WIFI_EYE builds.
        if ("com.fenverio.wificamera.FTR_Camera".equals(BuildConfig.APPLICATION_ID)
                || "com.fenverio.wificamera.WIFI_EYE".equals(BuildConfig.APPLICATION_ID)) {
            rl_switch_bright.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the index from the private "language" preferences file, defaulting to 0, and shows the
     * matching name.
     */
    private void setLanguageText() {
        SharedPreferences preferences = getSharedPreferences("language",
                Context.MODE_PRIVATE);
        int index = preferences.getInt("language", 0);
        tv_language.setText(lauguages[index]);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; unmatched ids fall through to default and do
        // nothing.
        switch (v.getId()) {
        case R.id.pic_format:
            showPicFormatActionSheet();
            break;
        case R.id.resolution:
            showResoluActionSheet();
            break;
        case R.id.channel:
            showChannelActionSheet();
            break;
        case R.id.camera_led_bright:
            showBrightActionSheet();
            break;
        case R.id.ly_overtcp:
            showOverTcpActionSheet();
            break;
        case R.id.rl_lauguage:
            showLauguage();
            break;
        case R.id.rl_switch_speaker:
            // The extra tells the device list it was opened from settings; finish() removes this
            // screen from the back stack.
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.putExtra("from_setting", true);
            startActivity(intent);
            finish();
            break;
        case R.id.rl_update:
            CheckUpdate();
            break;
        default:
            break;
        }

    }

    /**
     * The chosen index is shown at once and then passed to changeLanguage, which ends the process.
     */
    private void showLauguage() {
        ActionSheet
                .createBuilder(this, getFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(lauguages)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                            int index) {
                        tv_language.setText(lauguages[index]);
                        changeLanguage(index);
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet,
                            boolean isCancel) {

                    }
                }).show();
    }

    /**
     * commit() writes synchronously, so the index reaches disk before the process is killed; the
     * launch request is handed to the system first, so DeviceListActivity comes up in a new
     * process.
     */
    private void changeLanguage(int index) {
        SharedPreferences preferences = getSharedPreferences("language",
                Context.MODE_PRIVATE);
        preferences.edit().putInt("language", index).commit();
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void CheckUpdate() {
        manager.ClickCheckUpdate(this);
    }

    /**
     * Index 0 means enable and 1 means disable; the choice is saved as the boolean enable_over_tcp
     * = (index == 0).
     */
    private void showOverTcpActionSheet() {
        String[] otherButtonTitles = { getString(R.string.enable),
                getString(R.string.disable) };
        ActionSheet
                .createBuilder(this, getFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(otherButtonTitles)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                            int index) {
                        PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit()
                                .putBoolean("enable_over_tcp", index == 0).apply();
                        tvOvertcp.setText(otherButtonTitles[index]);
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet,
                            boolean isCancel) {
                    }
                }).show();
    }

    /**
     * Only shows a progress dialog that a touch outside cannot dismiss; the method keeps no
     * reference to it.
     */
    void logout() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loging_out));
        pd.setCanceledOnTouchOutside(false);
        pd.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Picks source 2, or source 1 when source 2 is empty, the same way genPicFormatList and
     * genResolutionList do, so the positions agree. It returns the zero-based position of the key
     * equal to format, or -1. Example: keys {1, 2} and format 2 give 1.
     */
    private int getPicFormatIndex(int format){
        CameraParam cparam = AppContext.getInstance().getCameraParam();
        CameraParam.Source source = cparam.getSource(2);
        if (source.size() == 0) {
            source = cparam.getSource(1);
        }

        // find the position of the format among the source's streams.
        int i = 0;
        Iterator<Map.Entry<Integer, CameraParam.StreamParamList>> iter = source
                .entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, CameraParam.StreamParamList> entry = iter.next();
            Integer key = entry.getKey();
            // key is unboxed here, so this compares values, not Integer references.
            if(key==format)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Returns at once if the list already has entries, so a caller that wants a rebuild must clear
     * it first. It maps the position to a format key, stores that key in m_picformat, then lists
     * the sizes of that format's streams. Example: position 0 with key 1 and streams 640x480 and
     * 1280x720 gives ["640x480", "1280x720"].
     */
    private void genResolutionList(int index) {
        if (m_resolutionList.size() != 0)
            return;
        CameraParam cparam = AppContext.getInstance().getCameraParam();
        // The chosen source number is kept because getFormat needs it alongside the format key.
        int sourceIndex = 2;
        CameraParam.Source source = cparam.getSource(sourceIndex);
        if (source.size() == 0) {
            source = cparam.getSource(1);
            sourceIndex = 1;
        }

        // find the format at the given position.
        int i = 0;
        // If index is past the end of the map, the loop never matches and format 1 is used.
        int picformat = 1;
        Iterator<Map.Entry<Integer, CameraParam.StreamParamList>> iter = source
                .entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, CameraParam.StreamParamList> entry = iter.next();
            Integer key = entry.getKey();
            if (i==index){
                picformat = key;
                break;
            }
            i++;
        }
        m_picformat = picformat;
        CameraParam.StreamParamList sparamList = cparam
                .getFormat(sourceIndex,picformat);
        // With no stream list for this source and format, the resolution list stays empty.
        if (sparamList != null) {
            Iterator<StreamParam> it = sparamList.iterator();
            while (it.hasNext()) {
                StreamParam streamParam = it.next();
                m_resolutionList.add(streamParam.width + "x"
                        + streamParam.height);
            }

        }
    }

    /**
     * Built once per activity instance. Key 1 is labelled MJPEG. Key 2 is labelled MJPEG on a
     * BROAD_CODE_RT board and YUYV otherwise. Any other key becomes "UNKNOWN" plus the key, so key
     * 3 gives "UNKNOWN3". Labels can repeat, so only positions identify a format.
     */
    private void genPicFormatList() {
        if (m_picformatList.size() != 0)
            return;
        CameraParam cparam = AppContext.getInstance().getCameraParam();
        CameraParam.Source source = cparam.getSource(2);
        if (source.size() == 0) {
            source = cparam.getSource(1);
        }

        // iterate each stream, add to list.
        Iterator<Map.Entry<Integer, CameraParam.StreamParamList>> iter = source
                .entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, CameraParam.StreamParamList> entry = iter.next();
            Integer key = entry.getKey();
            CameraParam.StreamParamList spList = entry.getValue();
            if (key.equals(1))
                m_picformatList.add("MJPEG");
            else if (key.equals(2)) {
                if (AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode.BROAD_CODE_RT)
                    m_picformatList.add("MJPEG");
                else
                    m_picformatList.add("YUYV");
            } else
                m_picformatList.add("UNKNOWN" + key);
        }
    }

    /**
     * Fills a presized String array; the cast is needed because the parameter is a raw ArrayList.
     */
    private String[] ArrayList2Array(ArrayList list) {
        String[] array = new String[list.size()];
        return (String[]) list.toArray(array);
    }

    /**
     * Picking a format sets its label, rebuilds the resolution list for that position, then picks
     * the smallest resolution, which sends a command to the device.
     */
    public void showPicFormatActionSheet() {
        genPicFormatList();
        ActionSheet
                .createBuilder(this, getFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(ArrayList2Array(m_picformatList))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                            int index) {
                        picformatTextView.setText(m_picformatList.get(index));

                        // Without this clear, genResolutionList would return early and keep the
                        // previous format's sizes.
                        m_resolutionList.clear();
                        genResolutionList(index);

                        setMinResolution();
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet,
                            boolean isCancel) {
                    }
                }).show();
    }

    /**
     * Lists whatever m_resolutionList holds; when it is empty the sheet has only the cancel
     * button.
     */
    public void showResoluActionSheet() {
        ActionSheet
                .createBuilder(this, getFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(ArrayList2Array(m_resolutionList))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                            int index) {
                        setResolution(index);
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet,
                            boolean isCancel) {
                    }
                }).show();
    }

    /**
     * Chooses the entry with the fewest pixels (width times height); the 1000000000 start is above
     * any listed size, and ties keep the first. Example: ["1280x720", "640x480"] gives 921600 and
     * 307200, so sel = 1. With an empty list sel stays 0 and setResolution ignores it.
     */
    private void setMinResolution() {
        int count = m_resolutionList.size();
        int sel = 0, picSize = 1000000000;

        for (int i = 0; i < count; i++) {
            String[] resolu = m_resolutionList.get(i).split("x");
            int tmpSize = Integer.valueOf(resolu[0])
                    * Integer.valueOf(resolu[1]);
            if (tmpSize < picSize) {
                picSize = tmpSize;
                sel = i;
            }
        }
        setResolution(sel);
    }

    /**
     * Indexes outside the list are ignored. The entry is split at "x" and sent with m_picformat,
     * then shown; the label does not wait for the device.
     */
    private void setResolution(int resolutionIndex){
        if(m_resolutionList.size()>resolutionIndex){
            String[] resolu = m_resolutionList.get(resolutionIndex).split("x");
            setResolution(resolu[0],resolu[1],m_picformat);
            resoluTextView.setText(m_resolutionList.get(resolutionIndex));
        }
    }

    private void setResolution(String width, String height, int format) {
        final String format2 = (format == 1) ? "mjpeg" : "yuv";
        CameraParam camPara = AppContext.getInstance().getCameraParam();

        // YUV 1280x720 is requested from the device as 640x480.
        AppContext.getInstance().curYUV720p = false;
        if (format2.equals("yuv") && width.equals("1280")
                && height.equals("720")) {
            width = "640";
            height = "480";
            AppContext.getInstance().curYUV720p = true;
        }
        final String url = "http://"
                + StringUtils
                        .getIP(AppContext.getInstance().connectedIP)
                + ":8080/?action=command&width=" + width + "&height="
                + height + "&fps=25&format=" + format2;
		// Android rejects network calls on the main thread, so the request runs on its own thread.
		// Reading code() sends the request; any exception is dropped and nothing reports back to
		// the screen.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpRequest.get(url).code();
				} catch (Exception e) {

				}
			}

		}).start();

    }

    /**
     * Offers channels 1 to 11; picker index i means channel i + 1, which is saved as wifi_channel.
     */
    public void showChannelActionSheet() {
        final String[] otherButtonTitles = new String[11];
        for (int i = 0; i < otherButtonTitles.length; i++) {
            otherButtonTitles[i] = getString(R.string.channel) + (i + 1);
        }

        ActionSheet
                .createBuilder(this, getFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(otherButtonTitles)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                            int index) {
                        SharedPreferences pref = PreferenceManager
                                .getDefaultSharedPreferences(SettingActivity.this);
                        pref.edit().putInt("wifi_channel", index + 1).apply();

                        channelTextView
                                .setText(otherButtonTitles[index]);

                        // Both numbers are compared as strings; choosing the current channel sends
                        // nothing to the device.
                        final String str = "" + (index + 1);
                        final String curlNo = ""
                                + AppContext.getInstance()
                                        .getWifiChannelNo();
                        if (!str.equals(curlNo)) {
							// Commands are sent only inside this callback, after it is registered
							// with the WIFIChannel singleton.
							WIFIChannel.getInstance().seCmdCallback(
									new FTRCallback<Void>() {

										@Override
										public Void process(Object object,
												int what, int param1,
												int parma2) {
											CameraParam cameraParam = AppContext.getInstance().getCameraParam();
											// On a BROAD_CODE_YUV board it writes the channel
											// file, rebuilds the hostapd config with two scripts
											// and restarts hostapd. Other boards get the file
											// write, an nvram_set and an iwpriv call on ra0
											// instead.
											if(cameraParam.broadCode.equals(MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode.BROAD_CODE_YUV)) {
												WIFIChannel
														.getInstance()
														.send("/bin/echo 'channel="
																+ str
																+ "'>/tmp/wifichannel");
												WIFIChannel
														.getInstance()
														.send("/sbin/gen_hostapdconf.sh "
																+ str
																+ ";/ftr/gen_hostapdconf.sh "
																+ str
																+ ";killall hostapd;hostapd /tmp/hostapd.conf -B");
											} else {
												WIFIChannel
														.getInstance()
														.send("/bin/echo 'channel="
																+ str
																+ "'>/tmp/wifichannel");
												WIFIChannel
														.getInstance()
														.send("/bin/nvram_set Channel " + str);
												WIFIChannel
														.getInstance()
														.send("/bin/iwpriv ra0 set Channel=" + str);
											}
											// After sending, the code closes the command channel,
											// deinitialises the board, closes all activities, and
											// relaunches the app's launch activity in a cleared
											// task.
											WIFIChannel
													.getInstance().close();

											AppContext
													.getInstance()
													.broadDeInit();
											AppContext.getInstance()
													.exitActivities();

											Intent intent = getPackageManager()
													.getLaunchIntentForPackage(
															getPackageName());
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											return null;
										}

									});
                        }
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet,
                            boolean isCancel) {
                    }
                }).show();

    }

    /**
     * Six levels: index 0 is "light out" and 1 to 5 are bright levels. The same index is saved as
     * camera_bright, sent to CameraBroadCtrl and used by onResume to rebuild the label.
     */
    public void showBrightActionSheet() {
        final String[] otherButtonTitles = new String[6];
        for (int i = 0; i < otherButtonTitles.length; i++) {
            if (i == 0)
                otherButtonTitles[i] = getString(R.string.light_out);
            else
                otherButtonTitles[i] = getString(R.string.bright) + i;
        }

        ActionSheet
                .createBuilder(this, getFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(otherButtonTitles)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet,
                            int index) {
                        SharedPreferences pref = PreferenceManager
                                .getDefaultSharedPreferences(SettingActivity.this);
                        pref.edit().putInt("camera_bright", index).apply();
                        brightTextView.setText(otherButtonTitles[index]);
                        CameraBroadCtrl.getInstance().setBright(index);
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet,
                            boolean isCancel) {
                    }
                }).show();

    }

    /**
     * Runs each time the screen becomes visible, refreshing every label from current device state
     * and preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String ssid = getConnectSSID();
        if(ssid!=null) {
            // The quotes are stripped because getSSID wraps names in double quotes. Names of two
            // or fewer characters leave the label unchanged.
            ssid = ssid.replace("\"", "");
            if(ssid.length()>2)
                ssidTextView.setText(ssid);
        }

        // picture format
        CameraParam cameraParam = AppContext.getInstance().getCameraParam();
        // Resyncs m_picformat with the camera's active format, so later resolution picks use it
        // until the user picks a format.
        m_picformat = cameraParam.curFormat;

        // genResolutionList does nothing if an earlier resume already filled the list; a format
        // missing from the source map shows a toast instead.
        int picformatIndex = getPicFormatIndex(m_picformat);
        if(picformatIndex!=-1){
            genResolutionList(picformatIndex);
        }else{
            Toast.makeText(this,"设备图像格式错误",Toast.LENGTH_SHORT).show();
        }

        // Format 1 is always shown as MJPEG. Other formats show YUYV only on a BROAD_CODE_RT board
        // in one application ID, and MJPEG otherwise.
        if (m_picformat == 1)
            picformatTextView.setText("MJPEG");
        else
        {
            if (AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode.BROAD_CODE_RT
                    && "com.fenverio.wificamera.FTR_Camera".equals(BuildConfig.APPLICATION_ID))
                picformatTextView.setText("YUYV");
            else
                picformatTextView.setText("MJPEG");
        }

        String curResolution = cameraParam.curWidth + "x" + cameraParam.curHeight;
        if(AppContext.getInstance().curYUV720p) curResolution="1280x720";
        resoluTextView.setText(curResolution);

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(SettingActivity.this);
        // With no saved value, the TCP option reads as enabled.
        boolean overTCP = pref.getBoolean("enable_over_tcp", true);
        if (overTCP)
            tvOvertcp.setText(R.string.enable);
        else
            tvOvertcp.setText(R.string.disable);

        // The channel label comes from the camera's reported wifiChannel, not from the
        // wifi_channel preference.
        int channelNumber = AppContext.getInstance().getCameraParam().wifiChannel;
        channelTextView.setText(getString(R.string.channel) + channelNumber);

        // The same index the brightness picker saves; 0, the default, is shown as "light out".
        int bright = pref.getInt("camera_bright", 0);
        if (bright == 0)
            brightTextView.setText(getString(R.string.light_out));
        else
            brightTextView.setText(getString(R.string.bright) + bright);

        TextView textViewNewVersion = (TextView) findViewById(R.id.tv_update);
        if (UpdateManager.getInstance().hasNewVersion()) {
            textViewNewVersion.setText(R.string.found_new_version);
        }else{
            textViewNewVersion.setText("");
        }

    }

    /**
     * Asks the application context's WifiManager for the current connection; onResume handles a
     * null SSID.
     */
    public String getConnectSSID() {
        WifiManager wifiManager = (WifiManager) AppContext.getInstance().
                getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

}
