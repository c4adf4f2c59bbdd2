/*
 * Lists nearby Wi-Fi access points whose SSID starts with one of three prefixes and lets the user
 * join one with a fixed passphrase. After joining, it waits until the phone reports that SSID and
 * a discovery message for it has arrived, then opens the camera screen or starts board
 * initialisation. onResume registers m_scanResultCallback with AppContext and starts a repeating
 * scan task on m_handler; onPause removes both, so the list and discovery only update while the
 * screen is in front. The scan task keeps m_ftrdevice, which DevicesListAdapter draws, and signals
 * changes through m_DevScanHandler. That handler refreshes the list and slides away the loading
 * banner.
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
import com.fenverio.endoscope.utils.CameraBroadCtrl;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol;
import com.fenverio.utils.FTRCallback;
import com.fenverio.utils.WifiAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class APListActivityForTestHardware extends BaseActivity {

    private final static String TAG = "DeviceListActivity";
    /**
     * SCAN_RESULT and WAIT_SSID share the value 1 but go to different handlers, so the two never
     * meet in one switch.
     */
    private static final int SCAN_RESULT = 1;
    private static final int WAIT_SSID = 1;
    private View m_llLoading;
    private ListView m_DevScanListView;
    private WifiAdmin m_wifi;
    private DevicesListAdapter m_listItemAdapter;

    /**
     * Built with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that creates the activity. List redraws are therefore queued on that
     * thread.
     */
    private Handler m_DevScanHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_RESULT:
                    m_listItemAdapter.notifyDataSetChanged();
                    // The adapter reads m_ftrdevice directly, so notifying is enough to redraw;
                    // the banner call only acts while the banner is still visible.
                    chd_wmpbox_devscan_list_fill();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Also carries scanTask through postDelayed; posted Runnables run directly and do not pass
     * through this switch.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WAIT_SSID:
                    String ssid = getConnectSSID();
                    // WifiInfo.getSSID() returns a UTF-8 SSID wrapped in double quotes, while
                    // msg.obj is the raw ScanResult SSID. For example, FTR_01 is compared as
                    // "FTR_01" with its quotes.
                    String reqssid = "\"" + msg.obj + "\"";
                    // Both checks must pass: the phone is on the requested network, and the
                    // discovery callback has stored a message under this key. Otherwise the same
                    // message is re-sent one second later, with no retry limit.
                    if (!ssid.equals(reqssid) || !messageHashMap.containsKey(msg.obj)) {
                        Message m = m_handler.obtainMessage(msg.what,msg.obj);
                        m_handler.sendMessageDelayed(m,1000);
                    } else{
                        // The board is initialised with AppContext.BOARD_IP before the BSSID is
                        // read and either branch below runs.
                        AppContext.getInstance().broadInit(AppContext.BOARD_IP);
                        String apMac = getApMac();
                        boolean mustDeviceInit = false;
                        // 00:0c 开头（00:0c:0f 除外）的设备需要先初始化; with no BSSID there is none
                        if (apMac != null && apMac.toLowerCase().startsWith("00:0c") && !apMac.toLowerCase().startsWith("00:0c:0f")) {
                            mustDeviceInit = true;
                        }
                        // The FTR_Camera flavour never initialises the board.
                        if (BuildConfig.FLAVOR.startsWith("FTR_Camera")) {
                            mustDeviceInit = false;
                        }
                        if (mustDeviceInit) {
                            // This branch shows a cancelable dialog and does not open the camera
                            // screen; only the else branch navigates away.
                            CameraBroadCtrl.getInstance().setDeviceIP(AppContext.getInstance().connectedIP);
                            CameraBroadCtrl.getInstance().init();
                            CameraBroadCtrl.getInstance().DeviceInit();
                            SweetAlertDialog pDialog = new SweetAlertDialog(
                                    APListActivityForTestHardware.this, SweetAlertDialog.NORMAL_TYPE);
                            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                            pDialog.setTitleText(getString(R.string.device_init_for_use));
                            pDialog.setCancelable(true);
                            pDialog.show();
                        }
                        else{
                            startCameraActivity(AppContext.getInstance().connectedIP);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private int lastCount = 0;
    private Runnable scanTask;
    private ArrayList<FTRAp> m_ftrdevice = new ArrayList<FTRAp>();
    private ArrayList<MediaDeviceMessage> mediaDeviceMessages = new ArrayList<MediaDeviceMessage>();
    private HashMap<String, MediaDeviceMessage> messageHashMap = new LinkedHashMap<String, MediaDeviceMessage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_wifi = new WifiAdmin(this);
        m_wifi.startScan();
        m_DevScanListView = (ListView) findViewById(R.id.DevScanListView);
        m_listItemAdapter = new DevicesListAdapter();
        m_DevScanListView.setAdapter(m_listItemAdapter);
        m_llLoading = findViewById(R.id.ll_loading);
        m_DevScanListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes m_ftrdevice, the same list the adapter draws, so rows and
                // entries stay aligned.
                final ScanResult scanResult = m_ftrdevice.get(position).scanResult;
                final String ssid = scanResult.SSID;
                final SweetAlertDialog sd1 = new SweetAlertDialog(BaseActivity.getCurActivity(), SweetAlertDialog.NORMAL_TYPE);
                sd1.setTitleText("按ok获取版本号");
                // The connect is issued as soon as the row is long-pressed, before the dialog is
                // confirmed. OK only re-reads broadVersionCode from AppContext at that moment.
                m_wifi.connect("88888888", ssid);
                sd1.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sd1.setTitleText("当前版本号："+AppContext.getInstance().getCameraParam().broadVersionCode);
                    }
                }).showCancelButton(true)
                        .setCancelText("Cancel");
                sd1.show();
                // Consumed, so the row's click does not follow the long press.
                return true;
            }
        });
        m_DevScanListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A plain tap only shows the BSSID; nothing connects until the dialog's
                        // confirm button is pressed.
                        ScanResult scanResult = m_ftrdevice.get(position).scanResult;
                        final String ssid = scanResult.SSID;
                        String bssid = scanResult.BSSID;
                        final SweetAlertDialog sd1 = new SweetAlertDialog(BaseActivity.getCurActivity(), SweetAlertDialog.NORMAL_TYPE);
                        sd1.setTitleText(bssid);
                        sd1.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                m_wifi.connect("88888888", ssid);
                                sd1.dismiss();
                                // With server code "1", the WAIT_SSID poll starts one second after
                                // the connect request. Any other code shows a progress dialog that
                                // cannot be cancelled, which leaves the screen blocked.
                                if (AppContext.getInstance().getServerCode().equals("1")) {
                                    Message msg = m_handler.obtainMessage(WAIT_SSID, ssid);
                                    m_handler.sendMessageDelayed(msg, 1000);
                                } else {
                                    SweetAlertDialog pDialog = new SweetAlertDialog(
                                            APListActivityForTestHardware.this, SweetAlertDialog.PROGRESS_TYPE);
                                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                    pDialog.setTitleText("锁定");
                                    pDialog.setCancelable(false);
                                    pDialog.show();
                                }
                            }
                        }).showCancelButton(true)
                                .setCancelText("Cancel");
                        sd1.show();
                    }
                });
        // The files button applies the same server-code check: "1" opens the manual update screen,
        // and anything else shows the blocking progress dialog.
        ImageButton imageButton = (ImageButton) findViewById(R.id.btn_files);
        imageButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               if (AppContext.getInstance().getServerCode().equals("1")) {
                                                   Intent intent = new Intent();
                                                   intent.setClass(APListActivityForTestHardware.this, MunualUpdateActivity.class);
                                                   APListActivityForTestHardware.this.startActivity(intent);
                                               } else {
                                                   SweetAlertDialog pDialog = new SweetAlertDialog(
                                                           APListActivityForTestHardware.this, SweetAlertDialog.PROGRESS_TYPE);
                                                   pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                                   pDialog.setTitleText("锁定");
                                                   pDialog.setCancelable(false);
                                                   pDialog.show();
                                               }
                                           }
                                       }
        );

    }

    /**
     * The connect_ip extra is added only for a non-empty address. finish() takes this list off the
     * back stack, so Back from the camera does not return here.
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
     * Returns null when there is no current BSSID; the caller's null check handles that case.
     */
    private String getApMac() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getBSSID();
    }

    /**
     * Reads through the application context. The value carries quotes for UTF-8 names and is what
     * the scan task shows as the screen title.
     */
    public String getConnectSSID() {
        WifiManager wifiManager = (WifiManager) AppContext.getInstance()
                .getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    FTRCallback<Boolean> m_scanResultCallback = new FTRCallback<Boolean>() {
        @Override
        public Boolean process(Object object, int what, int param1, int parma2) {
            MediaDeviceMessage message = (MediaDeviceMessage) object;
            String apssid = message.getParam().getApSSID();
            // Messages are keyed by the AP SSID after StringUtils.getIP. A repeated key is
            // ignored, so the first message for an AP wins, and a Device is added to AppContext
            // only once per key.
            apssid = StringUtils.getIP(apssid);
            if (!messageHashMap.containsKey(apssid)) {
                Device device = new Device(message.getProto().getNumber(), message.getIp().getData(),
                        message.getParam().getPort());
                device.setWifi(message.getParam().getApSSID(), "", message.getParam().getWifichannel());
                ServiceProtocol sproto = message.getParam().getSproto();
                // HTTP service devices get TRANS_MODE_HTTP, every other protocol gets TRANS_MODE_RTSP.
                if (sproto.equals(MediaDeviceMessage.ServiceProtocol.SER_PROTO_HTTP)) {
                    device.transMode = Device.TRANS_MODE_HTTP;
                } else {
                    device.transMode = Device.TRANS_MODE_RTSP;
                }
                AppContext.getInstance().addDevice(device);
                messageHashMap.put(apssid, message);
                // A fresh list is built instead of mutating mediaDeviceMessages. Because the map
                // is a LinkedHashMap, the list follows discovery order.
                ArrayList<MediaDeviceMessage> listValue = new ArrayList<MediaDeviceMessage>();
                for (String key : messageHashMap.keySet()) {
                    listValue.add(messageHashMap.get(key));
                }
                mediaDeviceMessages = listValue;
            }
            return null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing on each resume means every device must be rediscovered. A pending WAIT_SSID
        // poll keeps waiting until its key appears again.
        mediaDeviceMessages.clear();
        messageHashMap.clear();
        AppContext.getInstance().setScanResultCallback(m_scanResultCallback);
        // Runs 1 s after resume, then every 2 s, until onPause removes it.
        scanTask = new Runnable() {
            @Override
            public void run() {
                // The WifiAdmin scan results are refreshed first, so getAPList below sees the
                // latest scan. The title then shows the currently joined SSID.
                m_wifi.refresh();
                TextView textView = (TextView) findViewById(R.id.tv_device_list_title);
                textView.setText(getConnectSSID());
                boolean hasChanged = false;
                ArrayList<ScanResult> ftrDevice = new ArrayList<ScanResult>();
                ArrayList<ScanResult> apList = m_wifi.getAPList();
                int count = apList.size();
                for (ScanResult sr : apList) {
                    // Only APs with the XJ, FTR or WIFI_EYE prefixes are kept. Matching is
                    // case-sensitive.
                    if (sr.SSID.startsWith("XJ") || sr.SSID.startsWith("FTR") || sr.SSID.startsWith("WIFI_EYE")) {
                        ftrDevice.add(sr);
                    }
                }
                int oldcount = m_ftrdevice.size();
                // After a removal, i and oldcount are both lowered so the element that shifted
                // into slot i is still checked. For example, in [A,B,C] with A expired, A is
                // removed and B, now at index 0, is tested next.
                for (int i = 0; i < oldcount; i++) {
                    FTRAp ftrAp = m_ftrdevice.get(i);
                    // An entry expires 30 s after the AP was last seen in a scan.
                    if (ftrAp.timestamp + 30 * 1000 < System.currentTimeMillis()) {
                        m_ftrdevice.remove(i);
                        i--;
                        oldcount--;
                        hasChanged = true;
                    }
                }
                // Matching is by SSID only. A known AP keeps its first ScanResult and gets a new
                // timestamp, so the BSSID shown stays the one from its first sighting.
                for (ScanResult sr : ftrDevice) {
                    boolean newDevice = true;
                    count = m_ftrdevice.size();
                    for (int i = 0; i < count; i++) {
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
                // Only additions and expiries trigger a redraw; timestamp refreshes alone do not.
                if (hasChanged) {
                    m_DevScanHandler.sendEmptyMessage(SCAN_RESULT);
                }
                // The task re-posts itself, so the loop lasts until onPause removes scanTask.
                m_handler.postDelayed(this, 1000 * 2);
            }
        };
        // The first pass runs one second after resume and gives the scan started in onCreate time
        // to produce results.
        m_handler.postDelayed(scanTask, 1000);
    }

    /**
     * Builds a vertical slide measured in the view's own height. true slides in from one height
     * above; false slides up by one height. setFillAfter keeps the final offset after the
     * animation ends.
     */
    private Animation createAnimation(long duration, boolean visibility) {
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation translate = null;
        if (visibility) {
            translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        } else {
            translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        }

        translate.setDuration(duration);// 设置时间
        set.addAnimation(translate);
        set.setFillAfter(true);
        return set;
    }

    /**
     * Acts only while the banner is not GONE; once hidden, later list updates skip it. The return
     * value is always 0.
     */
    private int chd_wmpbox_devscan_list_fill() {
        if (m_llLoading.getVisibility() != View.GONE) {
            // 加载提示向上滑出后隐藏
            Animation disapperAni = createAnimation(500, false);
            disapperAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The children are hidden as well as the container, so nothing inside
                    // reappears if only m_llLoading is shown again.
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
        // Passing null unregisters the callback, so discovery messages stop adding devices while
        // the screen is in the background.
        AppContext.getInstance().setScanResultCallback(null);
        // This removes only the scan task; WAIT_SSID messages already queued on m_handler are
        // untouched.
        m_handler.removeCallbacks(scanTask);
    }

    public class DevicesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows m_ftrdevice live, so it is only consistent when changed and
            // notified on the handler's thread.
            return m_ftrdevice.size();
        }

        @Override
        public Object getItem(int position) {
            return m_ftrdevice.get(position);

        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; they are not stable across expiry or insertion.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, then reused through the ViewHolder stored as the
                // view's tag.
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
            FTRAp ftrAp = (FTRAp) getItem(position);
            ScanResult scanResult = ftrAp.scanResult;
            holder.name.setText(scanResult.SSID);
            // The second text line shows the AP's BSSID.
            holder.ip.setText(scanResult.BSSID);
            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView ip;
            ImageView icon;
        }
    }

    /**
     * A matched AP plus the time it was last seen in a scan, used for the 30 s expiry.
     */
    private class FTRAp {
        /**
         * The ScanResult from the AP's first sighting; the scan task never replaces it.
         */
        public ScanResult scanResult;
        /**
         * Wall-clock milliseconds of the last sighting; the scan task compares it against the
         * 30-second limit.
         */
        public long timestamp;
    }
}
