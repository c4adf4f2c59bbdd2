/*
 * The Application: starts the device scan, keeps the devices the screens register, the connected
 * camera and its parameters, the board links and the activities, and hands Wi-Fi broadcasts to the
 * callbacks that register for them.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.Device;
import com.fenverio.endoscope.data.StreamParam;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.CameraBroadCtrl;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.endoscope.utils.WIFIChannel;
import com.fenverio.licence.LicenceServer;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.tangram.base.DataUnit;
import com.fenverio.tangram.modules.Cmd;
import com.fenverio.tangram.modules.DataInterity;
import com.fenverio.tangram.modules.TCPClient;
import com.fenverio.utils.FTRCallback;
import com.fenverio.utils.UpdateManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application singleton; getInstance returns the object that onCreate stores, so it is null
 * until the platform has run onCreate.
 */
public class AppContext extends Application {
    /** The board's fixed address on its own access point; runs and tests point it elsewhere. */
    public static final String BOARD_IP = System.getProperty("endoscope.board.ip", "10.10.10.254");
    /** The board's GPIO key channel, which takes "gpio:N;" commands. */
    public static final int GPIO_PORT = 8866;
    /** A camera that has not announced itself for this long is offline. */
    private static final long ONLINE_TIMEOUT = 3000;

    /**
     * Set in onCreate to the app's external files folder with a trailing separator, so a folder
     * name appends directly, as in APP_BASE_PATH + "snap".
     */
    public static String APP_BASE_PATH;

    private static AppContext instance;

    public String connectedIP = "";
    public boolean curYUV720p = false;

    /**
     * A copy-on-write list, so exitActivities can walk it while other calls add or remove
     * activities.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<Activity>();
    /**
     * Keyed by the bare IPv4 address that StringUtils.getIP returns, whatever form the caller
     * passed.
     */
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    /**
     * Bare IP to the System.currentTimeMillis of that board's last announcement; isDeviceOnline
     * reads it.
     */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();
    /**
     * Written on the ScanDevice thread and read on others; it is replaced whole rather than
     * edited, and volatile makes each new object visible to readers.
     */
    private volatile CameraParam cameraParam = new CameraParam();
    /**
     * Set from the screens and read on the discovery thread; onDeviceMessage copies it to a local
     * so the null check and the call see the same callback.
     */
    private volatile FTRCallback<Boolean> scanResultCallback;
    private NetworkBroadcast networkBroadcast;
    private HandlerThread cameraOperationThread;
    private Handler cameraOperationHandler;
    private Context cameraContext;
    private boolean cameraActivityRunning;
    /**
     * gpioCmd and gpioClient are guarded by this object's lock. Both stay null until getGpioCmd
     * builds the channel, and broadDeInit sets them back to null.
     */
    private Cmd gpioCmd;
    private TCPClient gpioClient;
    /**
     * Follows the connected camera's announced channel, unless setWifiChannelNO overrides it.
     */
    private int wifiChannelNo;
    private String curUpgradeSSID;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before ScanDevice starts, because the discovery thread reaches this object through
        // getInstance().onDeviceMessage.
        instance = this;
        APP_BASE_PATH = getExternalFilesDir(null).getAbsolutePath() + File.separator;
        // mkdirs only returns false for a folder that already exists, so running this on every
        // start is harmless.
        for (String folder : new String[] {"snap", "record", "batchsnap", "thumbnail"}) {
            new File(APP_BASE_PATH + folder).mkdirs();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // The thread must be started before getLooper, which returns null for a thread that is not
        // running. Work posted to the handler then runs in order, off the main thread.
        cameraOperationThread = new HandlerThread("CameraOperation");
        cameraOperationThread.start();
        cameraOperationHandler = new Handler(cameraOperationThread.getLooper());

        networkBroadcast = new NetworkBroadcast();
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(networkBroadcast, filter);

        // The first call creates the singleton and starts its discovery thread; later calls return
        // the same one.
        ScanDevice.getInstance(this);
    }

    public PackageInfo getPackageInfo() {
        try {
            // The app's own package is always installed, so NameNotFoundException is turned into
            // an unchecked exception instead of being declared.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random id made on first use and kept in the preferences. */
    public synchronized String getMobileUUID() {
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        String uuid = sp.getString("mobileUUID", "");
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            sp.edit().putString("mobileUUID", uuid).commit();
        }
        return uuid;
    }

    public String getAppId() {
        return getMobileUUID();
    }

    /** The code the licence server grants this phone's mobile ID; "1" unlocks the app. */
    public String getServerCode() {
        return LicenceServer.requestCode(getMobileUUID());
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void deleteActivity(Activity activity) {
        activities.remove(activity);
    }

    public void exitActivities() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // Clears after finishing, so no finished activity stays in the list.
        activities.clear();
    }

    public void setCammeraContext(Context context) {
        cameraContext = context;
    }

    public void setCameraActivityRunStatus(boolean running) {
        cameraActivityRunning = running;
    }

    public Handler getCameraOperationHandler() {
        return cameraOperationHandler;
    }

    public NetworkBroadcast getNetworkBroadcast() {
        return networkBroadcast;
    }

    public void setScanResultCallback(FTRCallback<Boolean> callback) {
        scanResultCallback = callback;
    }

    /** Returns 0 when the device is added, 1 when a device with that IP is already known. */
    public int addDevice(Device device) {
        return devices.putIfAbsent(StringUtils.getIP(device.ip), device) == null ? 0 : 1;
    }

    public Device getDevice(String ip) {
        return devices.get(StringUtils.getIP(ip));
    }

    /** The stream address of the device registered at ip, or "" when none is. */
    public String getCameraMrl(String ip) {
        Device device = getDevice(ip);
        if (device == null) {
            return "";
        }
        String host = StringUtils.getIP(device.ip);
        if (device.transMode == Device.TRANS_MODE_HTTP) {
            return "http://" + host + ":" + device.port + "/?action=stream";
        }
        return "rtsp://" + host + ":" + device.port + "/";
    }

    public CameraParam getCameraParam() {
        return cameraParam;
    }

    /** True while the connected camera has announced itself within the last few seconds. */
    public boolean isDeviceOnline() {
        Long seen = lastSeen.get(StringUtils.getIP(connectedIP));
        // When nothing is connected, getIP("") is "", which has no entry, so the result is false.
        // A board seen at t=1000 is online at t=3999 (2999 < 3000) and offline from t=4000.
        return seen != null && System.currentTimeMillis() - seen < ONLINE_TIMEOUT;
    }

    /** Called by ScanDevice with each announcement a board sends. */
    public void onDeviceMessage(MediaDeviceMessage message) {
        // Normalised so it matches the keys of lastSeen and the form of connectedIP.
        String ip = StringUtils.getIP(message.getIp().getData());
        lastSeen.put(ip, System.currentTimeMillis());
        // the first announcement starts the update checks; they ask for the connected camera's board
        UpdateManager updateManager = UpdateManager.getInstance();
        // Only the connected camera's announcements replace cameraParam and the channel. Other
        // boards only refresh lastSeen and reach the callback.
        if (ip.equals(StringUtils.getIP(connectedIP))) {
            cameraParam = toCameraParam(message);
            wifiChannelNo = cameraParam.wifiChannel;
            updateManager.saveCustomId(message.getCustomId());
            updateManager.saveBroadCode(String.valueOf(message.getBroadCode().getNumber()));
        }
        // The callback runs on the ScanDevice thread, not the main thread, and receives the raw
        // message.
        FTRCallback<Boolean> callback = scanResultCallback;
        if (callback != null) {
            callback.process(message, 0, 0, 0);
        }
    }

    /**
     * Flattens the message into a CameraParam. A source with index 0 listing format F with two
     * resolutions becomes source 0 mapping F to a list of two width/height/fps entries. getSource
     * merges repeated source indexes, and a repeated format replaces its earlier list.
     */
    private static CameraParam toCameraParam(MediaDeviceMessage message) {
        CameraParam param = new CameraParam();
        param.broadCode = message.getBroadCode();
        param.interlace = message.getInterlace();
        param.broadVersionCode = message.getBroadVersionCode();
        param.broadVersionName = message.getBroadVersionName();
        param.customId = message.getCustomId();
        param.curWidth = message.getCurWidth();
        param.curHeight = message.getCurHeight();
        param.curFormat = message.getCurFormat();
        param.wifiChannel = message.getParam().getWifichannel();
        for (MediaDeviceMessage.Source source : message.getSourceList()) {
            CameraParam.Source formats = param.getSource(source.getIndex());
            for (MediaDeviceMessage.Format format : source.getFormatList()) {
                CameraParam.StreamParamList list = new CameraParam.StreamParamList();
                for (MediaDeviceMessage.Resolution resolution : format.getResolutionList()) {
                    StreamParam streamParam = new StreamParam();
                    streamParam.width = resolution.getWidth();
                    streamParam.height = resolution.getHeight();
                    streamParam.fps = resolution.getFps();
                    list.add(streamParam);
                }
                formats.put(format.getFormat(), list);
            }
        }
        return param;
    }

    /**
     * Makes ip the connected camera and opens the board link and the GPIO key channel; the links
     * of another camera are released first.
     */
    public void broadInit(String ip) {
        // Reconnecting to the same ip keeps the open links and the known parameters. A different
        // ip releases the old links first, and cameraParam is blanked so the previous camera's
        // values are gone until the new one announces itself.
        if (!ip.equals(connectedIP)) {
            broadDeInit();
            cameraParam = new CameraParam();
        }
        // Must come before getGpioCmd, which reads connectedIP to pick the host.
        connectedIP = ip;
        CameraBroadCtrl.create(ip);
        getGpioCmd();
    }

    public void broadDeInit() {
        CameraBroadCtrl.deinit();
        // Shares the lock with getGpioCmd, so the channel cannot be torn down while it is being
        // built.
        synchronized (this) {
            if (gpioClient != null) {
                gpioClient.deinit();
                gpioClient = null;
                gpioCmd = null;
            }
        }
        // With "" stored, isDeviceOnline returns false and announcements no longer update
        // cameraParam.
        connectedIP = "";
    }

    public void setDeviceIP(String ip) {
        // Changes the address alone; no link is opened or closed.
        connectedIP = ip;
    }

    /** The GPIO key channel of the connected board: Cmd -> DataInterity -> TCPClient. */
    public synchronized Cmd getGpioCmd() {
        // Built once per connection from the connectedIP of that moment. Commands pass from Cmd
        // through DataInterity to the TCP client on GPIO_PORT, and the client starts only after
        // the chain is linked.
        if (gpioCmd == null) {
            Cmd cmd = new Cmd();
            DataInterity di = new DataInterity();
            gpioClient = new TCPClient(StringUtils.getIP(connectedIP), GPIO_PORT, null);
            cmd.add(di, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
            di.add(gpioClient, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
            gpioClient.start();
            gpioCmd = cmd;
        }
        return gpioCmd;
    }

    public void setWifiChannelNO(int channel) {
        wifiChannelNo = channel;
    }

    public int getWifiChannelNo() {
        return wifiChannelNo;
    }

    public String getCurUpgradeSSID() {
        return curUpgradeSSID;
    }

    public void setCurUpgradeSSID(String ssid) {
        curUpgradeSSID = ssid;
    }

    /** Stops the board's camera app over the shell channel before a firmware upload. */
    public void killboradApp() {
        WIFIChannel channel = WIFIChannel.getInstance();
        // The reply to the command is discarded.
        channel.seCmdCallback(new FTRCallback<Void>() {
            @Override
            public Void process(Object obj, int userData, int w, int h) {
                return null;
            }
        });
        channel.send("/bin/killall mjpg_streamer");
        // The channel is closed right after the command is handed to send.
        channel.close();
    }

    /** Hands each Wi-Fi network-state and RSSI broadcast to every registered callback. */
    public static class NetworkBroadcast extends BroadcastReceiver {
        /**
         * Copy-on-write, and register skips a callback already present, so one registered twice
         * still runs once per broadcast.
         */
        private final List<FTRCallback<Boolean>> callbacks = new CopyOnWriteArrayList<FTRCallback<Boolean>>();

        public void register(FTRCallback<Boolean> callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        public void unregister(FTRCallback<Boolean> callback) {
            callbacks.remove(callback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Iterates a snapshot, so callbacks that register or unregister during delivery do not
            // change this round. Each gets the whole intent and can tell network-state from RSSI
            // by its action.
            for (FTRCallback<Boolean> callback : new ArrayList<FTRCallback<Boolean>>(callbacks)) {
                callback.process(intent, 0, 0, 0);
            }
        }
    }
}
