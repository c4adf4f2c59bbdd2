/*
 * Lists camera boards found by a network scan and connects to one, either when the user taps a row
 * or automatically to the first row found. Scan results reach m_scanResultCallback, which
 * AppContext holds only between onResume and onPause. The callback drops repeated IPs and posts
 * SCAN_DEVICE_RESULT to m_DevScanHandler, which registers the devices, refreshes
 * DevicesListAdapter, hides the loading panel and schedules autoConnect. Connecting goes through
 * connectMediaDevice and, when the server code is "1", ends in startCameraActivity, which finishes
 * this activity. Some build flavours leave at once for another start screen.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.BuildConfig;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.Device;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol;
import com.fenverio.utils.FTRCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;

public class DeviceListActivity extends BaseActivity {
    private static final String TAG = "DeviceListActivity";

    /**
     * Always true, so every connect path that checks it opens CameraActivity.
     */
    private static final boolean CAMERA_ACTIVITY_MODE = true;
    private static final int SCAN_DEVICE_RESULT = 1;
    /**
     * Snapshot of the discovered devices in discovery order. The scan callback replaces the whole
     * list rather than adding to it, and list row positions index into it.
     */
    private ArrayList<MediaDeviceMessage> mediaDeviceMessages = new ArrayList<>();
    /**
     * Keyed by the normalised IP so each board appears once. The linked order keeps the
     * first-found device at position 0, which is the one auto-connect picks.
     */
    private HashMap<String, MediaDeviceMessage> messageHashMap = new LinkedHashMap<>();
    private ListView m_DevScanListView;
    private DevicesListAdapter m_listItemAdapter;
    private Timer m_DevScanTimer;
    private View m_llLoading;
    private SweetAlertDialog sdShowStatus;
    private static final int AUTO_CONNECT = 2;
    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity, the
     * main thread. Scan results come in through it so that list and view changes happen there.
     */
    private Handler m_DevScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_DEVICE_RESULT:
                    // Registers each discovered device with AppContext; an HTTP service protocol
                    // gives TRANS_MODE_HTTP and any other protocol gives TRANS_MODE_RTSP.
                    Iterator<MediaDeviceMessage> it = mediaDeviceMessages.iterator();
                    while (it.hasNext()) {
                        MediaDeviceMessage deviceMessage = it.next();

                        Device device = new Device(deviceMessage.getProto().getNumber(), deviceMessage.getIp().getData(), deviceMessage.getParam().getPort());
                        device.setWifi("", "", deviceMessage.getParam().getWifichannel());
                        ServiceProtocol sproto = deviceMessage.getParam().getSproto();
                        if (sproto.equals(ServiceProtocol.SER_PROTO_HTTP)) {
                            device.transMode = Device.TRANS_MODE_HTTP;
                        } else {
                            device.transMode = Device.TRANS_MODE_RTSP;
                        }
                        AppContext.getInstance().addDevice(device);
                    }
                    // The adapter is pointed at the newest list object, because the callback swaps
                    // in a new list for every new device.
                    m_listItemAdapter.setData(mediaDeviceMessages);
                    m_listItemAdapter.notifyDataSetChanged();

                    chd_wmpbox_devscan_list_fill();
                    // Sent after every new device, but autoConnect acts only on the first, so
                    // later results only refresh the list.
                    m_DevScanHandler.sendEmptyMessage(AUTO_CONNECT);
                    break;
                case AUTO_CONNECT: {
                    // Waits 1000 ms before autoConnect, which waits a further 200 ms. The first
                    // device is therefore connected about 1.2 s after it is listed, unless the
                    // user taps a row or cancels first.
                    m_DevScanHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoConnect();
                        }
                    }, 1000);
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * Created once on first use and reused, so the Cancel button and removeCallbacks refer to the
     * same object.
     */
    private Runnable autoConnectRunnable;
    private boolean autoConnectRunning;

    /**
     * Shows a cancellable progress dialog with the given title and runs autoConnectRunnable after
     * delayTime ms. When the server code is "1" the runnable closes the dialog and connects to row
     * 0; otherwise it shows a fixed progress dialog that cannot be cancelled.
     */
    private void connectDevice(long delayTime, String title) {

        if (autoConnectRunnable == null) {
            autoConnectRunnable = new Runnable() {
                @Override
                public void run() {
                    if(AppContext.getInstance().getServerCode().equals("1")){
                        sdShowStatus.dismiss();
                        // Position 0 is the first device discovered, since the list follows the
                        // LinkedHashMap insertion order.
                        connectMediaDevice(0);
                    }else{
                        sdShowStatus.dismiss();
                        SweetAlertDialog pDialog = new SweetAlertDialog(DeviceListActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                        pDialog.setTitleText("锁定");
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                }
            };
        }

        // The dialog is created once on BaseActivity's current activity and reused on later calls,
        // with its title and Cancel listener set again each time.
        if (sdShowStatus == null) {
            sdShowStatus = new SweetAlertDialog(BaseActivity.getCurActivity(), SweetAlertDialog.PROGRESS_TYPE);
        }
        sdShowStatus.setTitleText(title);
        sdShowStatus.showCancelButton(true).setCancelText("Cancel").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                // Cancel removes the pending connect only. autoConnectRunning stays true, so no
                // further auto-connect is attempted.
                m_DevScanHandler.removeCallbacks(autoConnectRunnable);
                sdShowStatus.dismiss();
            }
        });
        sdShowStatus.show();
        m_DevScanHandler.postDelayed(autoConnectRunnable, delayTime);
    }

    /**
     * Runs at most once per activity instance, because autoConnectRunning is never reset to false;
     * a tap on a row sets it too, so no auto-connect follows the user's own choice.
     */
    private void autoConnect() {
        if (!autoConnectRunning) {
            autoConnectRunning = true;
            connectDevice(200, "Auto Connect ...");
        }
    }

    /**
     * position indexes mediaDeviceMessages, so it must lie within the current list.
     */
    private void connectMediaDevice(int position) {
        if(AppContext.getInstance().getServerCode().equals("1")){
            AppContext.getInstance().broadInit(mediaDeviceMessages.get(position).getIp().getData());
            String apMac = getApMac();
            // Board init is needed only for an access point whose BSSID starts with 00:0c but not
            // with 00:0c:0f, compared in lower case. For example, 00:0C:12:34:56:78 becomes
            // 00:0c:12:34:56:78, which matches the first prefix and not the second, so
            // mustDeviceInit is true. A null BSSID gives false.
            if (apMac != null && apMac.toLowerCase().startsWith("00:0c") && !apMac.toLowerCase().startsWith("00:0c:0f")) {
                mustDeviceInit = true;
            } else {
                mustDeviceInit = false;
            }
            // The FTR_Camera flavour never initialises the board.
            if (BuildConfig.FLAVOR.startsWith("FTR_Camera")) {
                mustDeviceInit = false;
            }
            if (CAMERA_ACTIVITY_MODE) {
                // Passes AppContext's connectedIP, not the tapped row's IP. startCameraActivity
                // leaves out the extra when that value is empty.
                startCameraActivity(AppContext.getInstance().connectedIP);
            }
        }else {
            SweetAlertDialog pDialog = new SweetAlertDialog(DeviceListActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("锁定");
            pDialog.setCancelable(false);
            pDialog.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // The build flavour picks the start screen: matching prefixes send the user to another
        // activity and finish this one.
        if (BuildConfig.FLAVOR.startsWith("WIFIImage")) {
            Intent intent = new Intent(this, AutoConnectDevice.class);
            startActivity(intent);
            finish();
        } else if(BuildConfig.FLAVOR.startsWith("FTR_upgradeApp")){
            Intent intent = new Intent(this, APListActivity.class);
            startActivity(intent);
            finish();
        }else if(BuildConfig.FLAVOR.startsWith("FTR_testHardware")){
            Intent intent = new Intent(this, APListActivityForTestHardware.class);
            startActivity(intent);
            finish();
        }else if(BuildConfig.FLAVOR.startsWith("wifiboxS1")){
            Intent intent = new Intent(this, APListActivityForwifiboxS1.class);
            startActivity(intent);
            finish();
        } else {
            // Only the remaining flavours build the device list. The adapter shares the
            // mediaDeviceMessages list object until the first scan result replaces it.
            m_DevScanListView = (ListView) findViewById(R.id.DevScanListView);
            m_listItemAdapter = new DevicesListAdapter(mediaDeviceMessages);
            m_DevScanListView.setAdapter(m_listItemAdapter);
            m_llLoading = findViewById(R.id.ll_loading);
            boolean fromSettings = false;
            Intent intent = getIntent();
            // When opened from the settings screen, the files button just closes this screen
            // instead of opening the camera.
            if (intent.hasExtra("from_setting")) {
                fromSettings = intent.getBooleanExtra("from_setting", false);
            }

            ImageButton imageButton = (ImageButton) findViewById(R.id.btn_files);
            final boolean finalFromSettings = fromSettings;
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalFromSettings) {
                        DeviceListActivity.this.finish();
                    } else {
                        if(AppContext.getInstance().getServerCode().equals("1")){
                            if (CAMERA_ACTIVITY_MODE) {
                                // An empty IP means no connect_ip extra is added, so
                                // CameraActivity opens without a target address.
                                startCameraActivity("");
                            }
                        }else {
                            SweetAlertDialog pDialog = new SweetAlertDialog(DeviceListActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                            pDialog.setTitleText("锁定");
                            pDialog.setCancelable(false);
                            pDialog.show();
                        }

                    }

                }
            });
            m_DevScanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    autoConnectRunning = true;
                    connectMediaDevice(position);
                }
            });
        }
    }

    /**
     * Opens CameraActivity, adding connect_ip only for a non-empty ip, and finishes this activity
     * so Back does not return to the device list.
     */
    private void startCameraActivity(String ip) {
        Intent intent = new Intent(this, CameraActivity.class);
        if (!StringUtils.isEmpty(ip)) {
            intent.putExtra("connect_ip", ip);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Returns the BSSID of the current Wi-Fi connection as reported by WifiManager; the caller
     * handles a null result.
     */
    private String getApMac() {
        WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // 获取当前接入点的 BSSID
        WifiInfo info = wifi.getConnectionInfo();
        return info.getBSSID();
    }

    private boolean mustDeviceInit = false;
    /**
     * Called through AppContext for each scan result, with data cast to a MediaDeviceMessage. A
     * new IP rebuilds the list from the map and posts SCAN_DEVICE_RESULT, while a repeated IP
     * changes nothing. The return value is always null.
     */
    FTRCallback<Boolean> m_scanResultCallback = new FTRCallback<Boolean>() {
        @Override
        public Boolean process(Object data, int offset, int extra, int index) {
            MediaDeviceMessage deviceMessage = (MediaDeviceMessage) data;
            String ip = deviceMessage.getIp().getData();
            // Normalised by StringUtils.getIP before it is used as the map key, so two messages
            // with the same normalised IP count as one device.
            ip = StringUtils.getIP(ip);
            if (!messageHashMap.containsKey(ip)) {
                messageHashMap.put(ip, deviceMessage);
                ArrayList<MediaDeviceMessage> listValue = new ArrayList<MediaDeviceMessage>();
                for (String key : messageHashMap.keySet()) {
                    listValue.add(messageHashMap.get(key));
                }
                mediaDeviceMessages = listValue;
                m_DevScanHandler.sendEmptyMessage(SCAN_DEVICE_RESULT);
            }

            return null;
        }
    };

    private ScanDevice m_scanDevice = null;

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so results only arrive while this screen is in
        // the foreground.
        AppContext.getInstance().setScanResultCallback(m_scanResultCallback);
    }

    /**
     * Builds a vertical slide of one own height. When showing, the view moves from -1 (one height
     * above) to 0; when hiding, it moves from 0 to -1. setFillAfter keeps the view at the end
     * position after the animation finishes.
     */
    private Animation createAnimation(long time, boolean showing) {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = null;
        if (showing) {
            translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        } else {
            translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        }
        translateAnimation.setDuration(time);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        return animationSet;
    }

    /**
     * Hides the loading panel by sliding it up for 500 ms, then sets it and its two children to
     * GONE at the end. Once the panel is GONE, later calls do nothing. Always returns 0.
     */
    private int chd_wmpbox_devscan_list_fill() {
        if (m_llLoading.getVisibility() != View.GONE) {
            Animation disapperAni = createAnimation(500, false);
            disapperAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_llLoading.findViewById(R.id.tv_loading).setVisibility(View.GONE);
                    m_llLoading.findViewById(R.id.loading).setVisibility(View.GONE);
                    m_llLoading.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            m_llLoading.startAnimation(disapperAni);
        }
        return 0;
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getInstance().setScanResultCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending auto-connect must not open its dialog or the camera after this screen is gone.
        m_DevScanHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Backs the device list with a list it holds by reference. setData swaps that reference, and
     * callers must call notifyDataSetChanged afterwards.
     */
    public class DevicesListAdapter extends BaseAdapter {
        private ArrayList<MediaDeviceMessage> devInfo;

        public ArrayList<MediaDeviceMessage> getData() {
            return devInfo;
        }

        public void setData(ArrayList<MediaDeviceMessage> info) {
            devInfo = info;
        }

        public DevicesListAdapter(ArrayList<MediaDeviceMessage> devInfo) {
            this.devInfo = devInfo;
        }

        @Override
        public int getCount() {
            return devInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return devInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused through convertView. The ViewHolder is kept
            // in the view's tag to skip repeated findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.device_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ip = (TextView) convertView.findViewById(R.id.tv_content);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_avatar1);
                convertView.setBackgroundResource(R.drawable.sel_device_list_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MediaDeviceMessage mediaDeviceMessage = devInfo.get(position);
            // Both text fields show the device IP; the icon is left as the layout defines it.
            holder.name.setText(mediaDeviceMessage.getIp().getData());

            holder.ip.setText(mediaDeviceMessage.getIp().getData());

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView ip;
            ImageView icon;
        }
    }
}
