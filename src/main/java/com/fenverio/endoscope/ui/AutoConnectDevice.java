/*
 * Shows a radar animation while the app's scan reports media devices, registers each newly seen IP
 * address as a Device, and then opens CameraActivity for the connected IP, initialises the board
 * first, or shows a blocking dialog. onResume installs the scan and network callbacks on
 * AppContext and onPause removes them, so results and Wi-Fi events arrive only while this screen
 * is in front. The callbacks update the shared messageHashMap and mediaDeviceMessages and pass
 * work to m_DevScanHandler. Its handleMessage does all the view updates. Wi-Fi connect and
 * disconnect events switch the description between the current SSID and a prompt to join the
 * device's network.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.Device;
import com.fenverio.endoscope.utils.CameraBroadCtrl;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.threeparty.RadarLayout;
import com.fenverio.utils.FTRCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AutoConnectDevice extends BaseActivity {
    private static final String TAG = AutoConnectDevice.class.getSimpleName();
    /**
     * Handler message codes: SCAN_RESULT follows each newly seen device, and SCAN_IN_DEVICE_AP is
     * the delayed prompt posted from onResume.
     */
    private static final int SCAN_RESULT = 1;
    private static final  int SCAN_IN_DEVICE_AP =2;
    public static final int MSG_TO_FILE_RECEIVER_UI = 136;
    /**
     * Wi-Fi message codes posted by m_networkStateCallback into the same handler; their values are
     * distinct from the scan codes, so the switch can tell them apart.
     */
    public static final int WIFI_AVAILABLE = 131072+2;
    public static final int WIFI_INAVAILABLE = 131072+3;
    public static final int WIFI_LOW_STRENGTH = 131072+4;

    Runnable mUdpServerRuannable;
    @Bind(R.id.tv_back)TextView tv_back;
    @Bind(R.id.radarLayout) RadarLayout radarLayout;
    @Bind(R.id.tv_device_name)TextView tv_device_name;
    @Bind(R.id.tv_desc) TextView tv_desc;
    boolean mIsInitialized=false;
    /**
     * Recomputed on every setDevice call from the access point's BSSID, and decides between board
     * initialisation and opening the camera.
     */
    private  boolean mustDeviceInit = false;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_receiver_waiting);
        ButterKnife.bind(this);
        // init uses the views bound by ButterKnife just above, so calling it earlier would reach
        // null fields.
        init();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Snapshot of messageHashMap's values in insertion order. The scan callback replaces it whole,
     * and the handler and setDevice read it.
     */
    private ArrayList<MediaDeviceMessage> mediaDeviceMessages = new ArrayList<>();
    /**
     * Keyed by the IP after StringUtils.getIP, so an address reported twice is stored once. Being
     * a LinkedHashMap, it iterates in first-seen order. It is never cleared, so an address seen
     * once is ignored for the rest of this activity's life.
     */
    private HashMap<String,MediaDeviceMessage> messageHashMap = new LinkedHashMap<>();
    FTRCallback<Boolean> m_scanResultCallback = new FTRCallback<Boolean>() {
        @Override
        public Boolean process(Object from, int msg, int arg1, int arg2) {
            // from must be a MediaDeviceMessage, and any other object fails this cast.
            final MediaDeviceMessage mediaDeviceMessage = (MediaDeviceMessage) from;
            String key = mediaDeviceMessage.getIp().getData();
            key = StringUtils.getIP(key);
            // Duplicates return without posting, so the list and the UI change only when a new
            // address appears. Example: reports from A, B, then A again post SCAN_RESULT twice and
            // leave [A, B].
            if (!messageHashMap.containsKey(key)){
                messageHashMap.put(key,mediaDeviceMessage);
                // Builds a fresh list and swaps the reference instead of editing the list the
                // handler may be iterating.
                ArrayList<MediaDeviceMessage> temp = new ArrayList<>();
                for (String ip : messageHashMap.keySet())
                {
                    temp.add(messageHashMap.get(ip));
                }
                mediaDeviceMessages = temp;
                m_DevScanHandler.sendEmptyMessage(SCAN_RESULT);//更新列表
            }
            return null;
        }
    };

    /**
     * Built with the no-argument constructor while the activity object is constructed, so it is
     * bound to that thread's looper, and handleMessage runs there, where the views are touched.
     */
    private Handler m_DevScanHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case SCAN_IN_DEVICE_AP://connect to device ap
                    tv_desc.setText(R.string.please_connect_to_device_wifi);
                    break;
                case SCAN_RESULT://device scan ret update
                    // Each SCAN_RESULT passes every message in the list to addDevice again, not
                    // only the newest one.
                    for (MediaDeviceMessage mDM : mediaDeviceMessages) {
                        Device device = new Device(mDM.getProto().getNumber(), mDM.getIp().getData(), mDM.getParam().getPort());
                        device.setWifi("","",mDM.getParam().getWifichannel());
                        MediaDeviceMessage.ServiceProtocol serProto = mDM.getParam().getSproto();
                        // The HTTP service protocol maps to TRANS_MODE_HTTP, and any other
                        // protocol maps to TRANS_MODE_RTSP.
                        if (serProto.equals(MediaDeviceMessage.ServiceProtocol.SER_PROTO_HTTP)) {
                            device.transMode = Device.TRANS_MODE_HTTP;
                        } else {
                            device.transMode = Device.TRANS_MODE_RTSP;
                        }
                        AppContext.getInstance().addDevice(device);
                    }
                    // Works on the first-seen message, at index 0; once it has gone on to the
                    // device, later new devices no longer start it again.
                    if (!mIsInitialized) {
                        setDevice();
                    }
                    break;
                case WIFI_AVAILABLE://wifi restore
                    updateSSID();
                    break;
                case WIFI_INAVAILABLE://wifi disconnect
                    tv_desc.setText(R.string.please_connect_to_device_wifi);
                    break;
            }
        }
    };

    private int WIFI_STATE_UNKNOWN = -1;
    private int WIFI_STATE_CONNECT = 1;
    private int WIFI_STATE_DISCONNECT = 2;
    private int m_wifiState = WIFI_STATE_UNKNOWN;
    /**
     * Receives intents from AppContext's network broadcast while registered between onResume and
     * onPause, and turns Wi-Fi events into handler messages.
     */
    private FTRCallback<Boolean> m_networkStateCallback = new FTRCallback<Boolean>() {
        @Override
        public Boolean process(Object from, int msg, int arg1, int arg2) {
            Intent intent = (Intent)from;
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi connections count. States other than CONNECTED and DISCONNECTED, such
                // as CONNECTING, post nothing.
                if (info.getType() == ConnectivityManager.TYPE_WIFI){
                    if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        m_wifiState = WIFI_STATE_DISCONNECT;
                        if(m_DevScanHandler != null) {
                            m_DevScanHandler.sendEmptyMessage(WIFI_INAVAILABLE);
                        }
                    } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                        m_wifiState = WIFI_STATE_CONNECT;
                        if(m_DevScanHandler != null) {
                            m_DevScanHandler.sendEmptyMessage(WIFI_AVAILABLE);
                        }
                    }
                }
            } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)){
                int level = 0;
                // The level runs from 0 to 4. Example: a level of 0 or 1 posts WIFI_LOW_STRENGTH,
                // and a level of 2 posts nothing.
                level = this.getStrength(AppContext.getInstance());
                Log.i(TAG, "当前信号 " + level);
                if (level <= 1) {
                    if (m_DevScanHandler != null) {
                        m_DevScanHandler.sendEmptyMessage(WIFI_LOW_STRENGTH);
                    }
                }
            }
            return null;
        }
        public int getStrength(Context context) {
            WifiManager manager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = manager.getConnectionInfo();
            int strength ;
            if (wifiinfo.getBSSID() != null) {
                // calculateSignalLevel maps the RSSI onto 5 buckets, from 0 (weakest) to 4
                // (strongest). With no BSSID the strength is 0.
                strength = WifiManager.calculateSignalLevel(wifiinfo.getRssi(), 5);
            } else
                strength = 0;
            return strength;
        }
    };
    /**
     * Starts the radar animation shown while waiting, in ring mode with a count of 4, and restyles
     * the back button.
     */
    private void init(){
        radarLayout.setUseRing(true);
        radarLayout.setColor(0xFF31C27C);// 设置雷达覆盖范围和中心区域卫星的颜色
        radarLayout.setCount(4);
        radarLayout.start();
        tv_back.setBackgroundResource(R.drawable.btn_file);
    }
    /**
     * Passes connect_ip only when it is non-empty, then finishes this activity so that back does
     * not return here.
     */
    private void startCameraActivity(String connect_ip){
        Intent intent = new Intent(AutoConnectDevice.this, CameraActivity.class);
        if(!StringUtils.isEmpty(connect_ip))
            intent.putExtra("connect_ip", connect_ip);
        startActivity(intent);
        finish();

    }


    @OnClick({ R.id.tv_back})
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.tv_back: {
                // A server code of "1" goes straight to the camera without an IP. Any other value
                // shows a progress dialog that cannot be cancelled.
                String version = AppContext.getInstance().getServerCode();
                String s = version;
                if (s.equals("1")){
                    startCameraActivity("");
                }else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(AutoConnectDevice.this, SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText("锁定");
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
                break;
            }
            default:

                break;
        }
    }
    /**
     * BSSID of the access point the phone has joined; setDevice tests its prefix.
     */
    private String getApMac(){
        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getBSSID();
    }
    private int setDevice(){
        // Only server code "1" goes on to the device. Any other code gets the same non-cancelable
        // dialog as the back button.
        String s = AppContext.getInstance().getServerCode();
        if (s.equals("1")) {
            mIsInitialized = true;
            // broadInit receives the raw IP text of the first-seen device; the connected IP is
            // read from AppContext further down.
            AppContext.getInstance().broadInit(mediaDeviceMessages.get(0).getIp().getData());
            String mac = getApMac();
            // The BSSID is compared in lowercase. Example: "00:0C:12:..." becomes "00:0c:12:...",
            // which starts with "00:0c" and not with "00:0c:0f", so initialisation is needed.
            // "00:0c:0f:..." and any other prefix, or no BSSID, open the camera.
            if (mac != null && mac.toLowerCase().startsWith("00:0c") && !mac.toLowerCase().startsWith("00:0c:0f"))
            {
                mustDeviceInit = true;
            }
            else
                mustDeviceInit=false;
            if(mustDeviceInit){
                // Sets the connected IP, then calls init and DeviceInit in that order. The dialog
                // that follows informs the user, and this activity stays open.
                CameraBroadCtrl.getInstance().setDeviceIP(AppContext.getInstance().connectedIP);
                CameraBroadCtrl.getInstance().init();
                CameraBroadCtrl.getInstance().DeviceInit();

                SweetAlertDialog pDialog = new SweetAlertDialog(AutoConnectDevice.this, SweetAlertDialog.NORMAL_TYPE);
                pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                pDialog.setTitleText(getString(R.string.device_init_for_use));
                pDialog.setCancelable(true);
                pDialog.show();
            }
            else{
                startCameraActivity(AppContext.getInstance().connectedIP);
            }
        }
        else
        {
            SweetAlertDialog pDialog = new SweetAlertDialog(AutoConnectDevice.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("锁定");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        // Always 0, and the only caller ignores it.
        return 0;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each visit starts with an empty list. messageHashMap is kept, so addresses seen on an
        // earlier visit are not reported again.
        mediaDeviceMessages.clear();
        tv_desc.setText("");
        // Registers this screen for scan reports; onPause sets the callback back to null.
        AppContext.getInstance().setScanResultCallback(m_scanResultCallback);
        Message msg = m_DevScanHandler.obtainMessage(SCAN_IN_DEVICE_AP);
        // 60000 ms after resuming, the handler shows the prompt to join the device's Wi-Fi.
        m_DevScanHandler.sendMessageDelayed(msg, 60000);
        // Network events reach m_networkStateCallback only while it is registered here; onPause
        // unregisters it.
        AppContext.getInstance().getNetworkBroadcast().register(m_networkStateCallback);

        // Shows the current network at once instead of waiting for the first broadcast.
        updateSSID();
        tv_device_name.setText("");
    }
    private void updateSSID(){
        WifiManager manager =(WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // The IPv4 address as an int. 0 means no address, and -1 is also treated as not
        // connected.
        int ipAddress = info.getIpAddress();
        if ( ipAddress != 0 && ipAddress != -1) {
            // A hidden network shows the literal text "hidden" after the label instead of its
            // SSID.
            if (info.getHiddenSSID()){
                tv_desc.setText(getResources().getString(R.string.current_ssid) +  "hidden");
            }
            else {
                tv_desc.setText(getResources().getString(R.string.current_ssid) + info.getSSID());
            }
        }
        else{
            tv_desc.setText(R.string.please_connect_to_device_wifi);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Undoes both registrations from onResume and drops the messages still queued, the
        // delayed prompt among them, so nothing reaches this screen while it is in the background.
        AppContext.getInstance().getNetworkBroadcast().unregister(m_networkStateCallback);
        AppContext.getInstance().setScanResultCallback(null);
        m_DevScanHandler.removeCallbacksAndMessages(null);
        mediaDeviceMessages.clear();
    }
}
