/*
 * Lists nearby Wi-Fi access points whose SSID matches known camera patterns, lets the user pick
 * one or auto-picks one whose SSID contains "wifibox", joins it, and opens CameraActivity once a
 * device announcement arrives. A repeating scan task on m_handler, started in onResume and stopped
 * in onPause, refreshes m_ftrdevice every 2 s, drops entries unseen for 30 s, and posts
 * SCAN_AP_RESULT to m_DevScanHandler when the list changes. Device announcements come through
 * m_scanResultCallback, which AppContext holds while the screen is resumed; each new one is stored
 * in messageHashMap and mirrored into mediaDeviceMessages. connectDevice shows a progress dialog
 * and schedules the join, after which WAIT_SSID polling waits for the matching SSID and at least
 * one announcement.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol;
import com.fenverio.utils.FTRCallback;
import com.fenverio.utils.WifiAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class APListActivityForwifiboxS1 extends BaseActivity {
    private final static String TAG = "DeviceListActivity";
    /**
     * Created lazily by connectDevice and reused for every connect attempt; the WAIT_SSID success
     * path and the Cancel button dismiss it.
     */
    private SweetAlertDialog sdShowStatus;
    /**
     * SCAN_AP_RESULT and WAIT_SSID share the value 1 but go to different handlers, so they never
     * meet in one switch.
     */
    private static final int SCAN_AP_RESULT = 1;
    private static final int SCAN_DEVICE_RESULT = 2;
    private static final int WAIT_SSID = 1;
    private WifiAdmin m_wifi;
    /**
     * Receives change notices from the scan task (AP list) and from m_scanResultCallback (device
     * announcements).
     */
    private Handler m_DevScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_AP_RESULT:
                    m_listItemAdapter.notifyDataSetChanged();
                    // The first change hides the loading panel; later calls find it already GONE
                    // and do nothing.
                    chd_wmpbox_devscan_list_fill();
                    // Posted on m_handler rather than this handler, so onDestroy's
                    // removeCallbacksAndMessages also drops it.
                    m_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // if we have wifibox, just connect it automatically
                            autoConnect();
                        }
                    }, 1000);
                    break;
                case SCAN_DEVICE_RESULT: {
                    // The whole list is walked, so each earlier device is passed to addDevice
                    // again whenever a new one arrives; here the AP SSID is given as an empty
                    // string, unlike in the callback.
                    for (MediaDeviceMessage deviceMessage: mediaDeviceMessages) {
                        Device addtiondevice = new Device(deviceMessage.getProto().getNumber(),
                                deviceMessage.getIp().getData(), deviceMessage.getParam().getPort());
                        //具体wifi信息
                        addtiondevice.setWifi("", "",deviceMessage.getParam().getWifichannel());
                        ServiceProtocol sproto = deviceMessage.getParam().getSproto();
                        if (sproto.equals(ServiceProtocol.SER_PROTO_HTTP)){
                            // HTTP service protocol maps to TRANS_MODE_HTTP; every other protocol
                            // maps to TRANS_MODE_RTSP.
                            addtiondevice.transMode = Device.TRANS_MODE_HTTP;
                        }else{
                            addtiondevice.transMode = Device.TRANS_MODE_RTSP;
                        }
                        AppContext.getInstance().addDevice(addtiondevice);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Runs the WAIT_SSID polling loop and also hosts the scan task and the connect runnable.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WAIT_SSID:
                    String ssid = getConnectSSID();
                    String reqssid = "\"" + msg.obj + "\"";
                    // getSSID returns the name wrapped in double quotes, so the requested SSID is
                    // quoted the same way before comparing. Both the matching Wi-Fi link and at
                    // least one discovered device are needed before the camera opens; otherwise
                    // the same check is retried every 1000 ms until Cancel or the screen's end.
                    if (ssid.equals(reqssid)&& messageHashMap.size() !=0) {
                        sdShowStatus.dismiss();
                        // Index 0 is the earliest announcement since the join, because clearDevice
                        // emptied the lists and the LinkedHashMap keeps insertion order; broadInit
                        // is given its IP, then connectedIP is read back for the camera screen.
                        AppContext.getInstance().broadInit(mediaDeviceMessages.get(0).getIp().getData());
                        startCameraActivity(AppContext.getInstance().connectedIP);

                    } else {
                        // wait until connected to the requested AP
                        Message m = m_handler.obtainMessage(msg.what, msg.obj);
                        m_handler.sendMessageDelayed(m, 1000);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds autoConnectRunnable only once and reuses it; the runnable reads currentConnectAP when
     * it runs, so it always joins the latest selection. A tapped row waits 1 ms, an automatic pick
     * 200 ms.
     */
    private void connectDevice(long delay, String notice) {
        if (autoConnectRunnable == null) {
            autoConnectRunnable = new Runnable() {
                @Override
                public void run() {
                    // Both arguments go to WifiAdmin unchanged: the fixed string first, the
                    // selected SSID second.
                    m_wifi.connect("88888888", currentConnectAP.scanResult.SSID);
                    // Clearing right after the join means only announcements that arrive
                    // afterwards can satisfy the size check in WAIT_SSID.
                    clearDevice();

                    // Only a server code of "1" leads to the SSID wait; any other value swaps the
                    // status dialog for a non-cancelable progress dialog that nothing here
                    // dismisses.
                    if (AppContext.getInstance().getServerCode().equals("1")) {
                        Message msg = m_handler.obtainMessage(WAIT_SSID, currentConnectAP.scanResult.SSID);
                        m_handler.sendMessageDelayed(msg, 1000);
                    } else {
                        sdShowStatus.dismiss();
                        SweetAlertDialog pDialog = new SweetAlertDialog(APListActivityForwifiboxS1.this, SweetAlertDialog.PROGRESS_TYPE);
                        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                        pDialog.setTitleText("锁定");
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }
                }
            };
        }

        // A second connect attempt reuses the existing dialog and only changes its title and
        // listener.
        if(sdShowStatus == null) {
            sdShowStatus = new SweetAlertDialog(getCurActivity(), SweetAlertDialog.PROGRESS_TYPE);
        }
        sdShowStatus.setTitleText(notice);
        sdShowStatus.showCancelButton(true).setCancelText("Cancel").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Cancel removes the pending connect runnable and a WAIT_SSID check already
                // queued, so nothing connects afterwards.
                m_handler.removeCallbacks(autoConnectRunnable);
                m_handler.removeMessages(WAIT_SSID);
                sdShowStatus.dismiss();
            }
        });
        sdShowStatus.show();
        m_handler.postDelayed(autoConnectRunnable, delay);
    }

    /**
     * Once set, this flag stays true for the life of this activity, so the wifibox search in
     * autoConnect runs at most once.
     */
    private boolean autoConnectRunning = false;

    private Runnable autoConnectRunnable;

    private void autoConnect() {
        if (autoConnectRunning) return;
        autoConnectRunning = true;
        // The first entry in list order whose SSID contains "wifibox" wins; if none matches,
        // nothing is connected and later scan changes do not search again.
        for (FTRAp ftrAp : m_ftrdevice) {
            // got the wifibox AP
            if (ftrAp.scanResult.SSID.contains("wifibox")) {
                currentConnectAP = ftrAp;
                connectDevice(200, "Auto Connect ...");
                break;
            }
        }
    }

    private ListView m_DevScanListView;
    private DevicesListAdapter m_listItemAdapter;
    private View m_llLoading;
    private int lastCount = 0;
    /**
     * Backing list for the adapter, ordered by first sighting; the scan task is its only writer.
     */
    private ArrayList<FTRAp> m_ftrdevice = new ArrayList<FTRAp>();
    private FTRAp currentConnectAP=null;
    private Runnable scanTask;
    /**
     * Rebuilt from messageHashMap on each new announcement, so index 0 is the oldest since the
     * last clear.
     */
    private ArrayList<MediaDeviceMessage> mediaDeviceMessages = new ArrayList<>();
    /**
     * Keyed by StringUtils.getIP applied to the announced AP SSID; duplicate keys are skipped in
     * the callback.
     */
    private HashMap<String, MediaDeviceMessage> messageHashMap = new LinkedHashMap<String, MediaDeviceMessage>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // keep screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // init wifi
        m_wifi = new WifiAdmin(this);
        // Starts a scan at once so results may be ready when the first scan task runs in onResume.
        m_wifi.startScan();

        // init the DeviceScanList
        m_DevScanListView = (ListView) findViewById(R.id.DevScanListView);
        m_listItemAdapter = new DevicesListAdapter();
        m_DevScanListView.setAdapter(m_listItemAdapter);

        m_llLoading = findViewById(R.id.ll_loading);

        m_DevScanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes m_ftrdevice directly, which matches because the adapter returns
                // entries in list order with position as the id.
                currentConnectAP = m_ftrdevice.get(position);
                connectDevice(1, "Please wait...");
            }
        });
        // True only when the extra is present and set to true; a missing extra counts as false.
        final boolean _fromSettings;
        Intent thisIntent = this.getIntent();
        if(thisIntent.hasExtra("from_setting")) {
            _fromSettings = thisIntent.getBooleanExtra("from_setting", false);
        } else {
            _fromSettings = false;
        }

        ImageButton btn_select_file = (ImageButton) findViewById(R.id.btn_files);
        btn_select_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // From settings the button just closes this screen; otherwise a server code of "1"
              // cancels a pending connect and opens the camera with no IP extra.
              if(_fromSettings) {
                    APListActivityForwifiboxS1.this.finish();
                } else {
                  if (AppContext.getInstance().getServerCode().equals("1")) {
                      m_handler.removeCallbacks(autoConnectRunnable);
                      startCameraActivity("");
                  } else {
                      SweetAlertDialog pDialog = new SweetAlertDialog(APListActivityForwifiboxS1.this, SweetAlertDialog.PROGRESS_TYPE);
                      pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                      pDialog.setTitleText("锁定");
                      pDialog.setCancelable(false);
                      pDialog.show();
                  }
                }

            }
        });
    }
    /**
     * Adds connect_ip only when StringUtils.isEmpty rejects it as non-empty, then finishes this
     * screen so Back does not return here.
     */
    private void  startCameraActivity(String connect_ip){
        Intent intent = new Intent(APListActivityForwifiboxS1.this,CameraActivity.class);
        if(!StringUtils.isEmpty(connect_ip)) {
            intent.putExtra("connect_ip", connect_ip);
        }
        APListActivityForwifiboxS1.this.startActivity(intent);
        APListActivityForwifiboxS1.this.finish();
    }

    /**
     * Reads the current connection through the application context's WifiManager; the result is
     * compared with a quoted SSID in WAIT_SSID.
     */
    public String getConnectSSID() {
        WifiManager wm = (WifiManager) AppContext.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        return info.getSSID();
    }

    private void clearDevice(){
        mediaDeviceMessages.clear();
        messageHashMap.clear();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Stale announcements from an earlier visit are dropped so they cannot satisfy the
        // WAIT_SSID check.
        mediaDeviceMessages.clear();
        messageHashMap.clear();
        // Announcements reach this screen only between onResume and onPause, when the callback is
        // set and then cleared.
        AppContext.getInstance().setScanResultCallback(m_scanResultCallback);
        // The first pass runs 1000 ms after resume; the reference is kept so onPause can remove
        // it.
        m_handler.postDelayed(scanTask = new Runnable() {
            @Override
            public void run() {
                m_wifi.refresh();
                boolean hasChanged = false;

                // get current scan results
                ArrayList<ScanResult> ftrDevice = new ArrayList<>();
                for (ScanResult sr : m_wifi.getAPList()) {
                    // An AP is kept if its SSID starts with "XJ", "FTR" or "WIFI_EYE", or contains
                    // the build flavor name.
                    if (sr.SSID.startsWith("XJ")
                            || sr.SSID.startsWith("FTR")
                            || sr.SSID.startsWith("WIFI_EYE")
                            || sr.SSID.contains(BuildConfig.FLAVOR)
                            ) {
                        ftrDevice.add(sr);
                    }
                }

                // remove devices not seen for more than 30 seconds
                for (int i = 0, count = m_ftrdevice.size(); i < count; i++) {
                    FTRAp ftrAp = m_ftrdevice.get(i);
                    // An entry expires when its last sighting is more than 30000 ms old.
                    if (ftrAp.timestamp + 30000 < System.currentTimeMillis()) {
                        m_ftrdevice.remove(i);
                        i--;
                        count--;
                        hasChanged = true;
                    }
                }
                // add scan results not yet in the list
                for (ScanResult sr : ftrDevice) {
                    boolean newDevice = true;
                    // Matching is by SSID only, so APs with the same SSID but different BSSIDs
                    // share one entry, and only its timestamp is refreshed, keeping the first
                    // ScanResult and BSSID shown.
                    for (int i = 0, count = m_ftrdevice.size(); i < count; i++) {
                        if (sr.SSID.equals(m_ftrdevice.get(i).scanResult.SSID)) {
                            m_ftrdevice.get(i).timestamp = System.currentTimeMillis();
                            newDevice = false;
                            break;
                        }
                    }
                    if (newDevice) {
                        FTRAp ftrAp = new FTRAp();
                        ftrAp.scanResult = sr;
                        ftrAp.timestamp = System.currentTimeMillis();
                        m_ftrdevice.add(ftrAp);
                        hasChanged = true;
                    }
                }

                // Timestamp refreshes alone do not count as a change; only removals and additions
                // notify the list.
                if (hasChanged) {
                    m_DevScanHandler.sendEmptyMessage(SCAN_AP_RESULT);
                }
                // The task reposts itself every 2000 ms on m_handler until onPause removes it.
                m_handler.postDelayed(this, 2000);
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getInstance().setScanResultCallback(null);
        // Only the scan loop stops here; a pending connect runnable or WAIT_SSID message remains
        // queued until Cancel or onDestroy.
        m_handler.removeCallbacks(scanTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A connect or SSID wait still pending must not open the camera after this screen is gone.
        m_handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads m_ftrdevice live; the list view is refreshed through notifyDataSetChanged on
     * SCAN_AP_RESULT.
     */
    public class DevicesListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_ftrdevice.size();
        }

        @Override
        public Object getItem(int position) {
            return m_ftrdevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Recycled rows reuse their holder, so findViewById runs only when a row is first
                // inflated.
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

            FTRAp ftrDevice = (FTRAp)getItem(position);
            ScanResult s = ftrDevice.scanResult;
            holder.name.setText(s.SSID);
            // The field named ip shows the AP's BSSID.
            holder.ip.setText(s.BSSID);
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            TextView ip;
        }
    }

    /**
     * start is the duration in ms; isDown slides the view in from one own height above its place,
     * otherwise it slides up by one own height, and fillAfter keeps the final position.
     */
    private Animation createAnimation(long start, boolean isDown) {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation tranAnim = null;
        if (isDown)
            tranAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
                    -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0);
        else
            tranAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f);

        tranAnim.setDuration(start);
        animationSet.addAnimation(tranAnim);
        animationSet.setFillAfter(true);
        return animationSet;
    }

    /**
     * Slides the loading panel up over 500 ms while it is still visible; the return value is
     * always 0.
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
                    // The children and the panel are set GONE when the slide ends so the hidden
                    // panel stops taking layout space.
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
    /**
     * Only the object argument is used; it is cast to MediaDeviceMessage, and the other parameters
     * are ignored.
     */
    FTRCallback<Boolean> m_scanResultCallback = new FTRCallback<Boolean>() {

        @Override
        public Boolean process(Object object, int what, int param1, int parma2) {
            MediaDeviceMessage mediaMessage = (MediaDeviceMessage) object;
          String apssid = mediaMessage.getParam().getApSSID();
                    // The AP SSID is passed through StringUtils.getIP, and that result becomes the
                    // dedup key.
                    apssid = StringUtils.getIP(apssid);
            //过滤已添加设备
            if(!messageHashMap.containsKey(apssid)) {
                Device addtiondevice = new Device(mediaMessage.getProto().getNumber(),
                        mediaMessage.getIp().getData(), mediaMessage.getParam().getPort());
                //具体wifi信息
                addtiondevice.setWifi(mediaMessage.getParam().getApSSID(), "", mediaMessage.getParam().getWifichannel());
                ServiceProtocol sproto = mediaMessage.getParam().getSproto();
                if (sproto.equals(ServiceProtocol.SER_PROTO_HTTP)) {
                    addtiondevice.transMode = Device.TRANS_MODE_HTTP;
                } else {
                    addtiondevice.transMode = Device.TRANS_MODE_RTSP;
                }
                AppContext.getInstance().addDevice(addtiondevice);
                messageHashMap.put(apssid, mediaMessage);
                // A new list is built from the map in insertion order and assigned, rather than
                // appending to the old list.
                ArrayList<MediaDeviceMessage> listValue = new ArrayList<MediaDeviceMessage>();
                for (String key : messageHashMap.keySet()) {
                    listValue.add(messageHashMap.get(key));
                }
                mediaDeviceMessages = listValue;
                m_DevScanHandler.sendEmptyMessage(SCAN_DEVICE_RESULT);
            }
            // Always returns null; the Boolean result carries nothing.
            return null;
        }
    };

    /**
     * A scanned AP with the time it was last seen in a scan, used for the 30 s expiry.
     */
    private class FTRAp {
        /**
         * The ScanResult from the first sighting of this SSID; later scans update only timestamp.
         */
        public ScanResult scanResult;
        /**
         * Milliseconds from System.currentTimeMillis at the last scan that saw this SSID.
         */
        public long timestamp;
    }
}
