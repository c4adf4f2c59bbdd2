/*
 * Wraps one LibVLC MediaPlayer that plays a camera stream from an IP address into a SurfaceView.
 * Most player setup (encryption parameters, starting the stream, the release in destroy) is posted
 * to m_myHandler, so it runs in posting order on the looper of the AppContext camera handler.
 * Player events and Wi-Fi changes go back to the caller's m_handler as empty messages. The usual
 * order is construct, init, attachSurface, setPlayParam and startPlay, then stopPlay,
 * detachSurface and destroy. resetPlay swaps in a new mMediaPlayer, which every other method
 * reads.
 */
package com.fenverio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.endoscope.utils.TimeUtils;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.vlc.utils.VLCInstance;
import com.fenverio.vlc.utils.VLCOptions;

import java.io.File;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class CameraOperation {
    private static final String TAG = "CameraControl";

    /**
     * Read by setPlayParam and startPlay only when their posted runnables run, so setConnectIP
     * before then changes the address they use.
     */
    private String connectedIP;
    
    // 用来处理视频播放的
    private Handler m_myHandler;
    /**
     * Only set and returned through the accessors below; nothing else here reads it.
     */
    private boolean connectting;
    private String mCurRecordName;      // 当前正在录制的文件名

    /**
     * Caller's handler for player event types and the WIFI_* codes; the Wi-Fi path checks it for
     * null before each send.
     */
    private Handler m_handler = null;
    private int WIFI_STATE_UNKNOWN = -1;
    private int WIFI_STATE_CONNECT = 1;
    private int WIFI_STATE_DISCONNECT = 2;
    /**
     * Set to UNKNOWN by init, then updated on each Wi-Fi CONNECTED or DISCONNECTED broadcast.
     */
    private int m_wifiState = WIFI_STATE_UNKNOWN;
    /**
     * Message what values that m_networkStateCallback sends to m_handler.
     */
    public static final int WIFI_AVAILABLE = 0x00020002;
    public static final int WIFI_INAVAILABLE = 0x00020003;
    public static final int WIFI_LOW_STRENGTH = 0x00020004;
    public static final int SURFACE_SIZE = 3;
    
    /**
     * m_voutCallback is assigned before newMediaPlayer runs, so that method registers the given
     * callback rather than null. The camera handler's looper is reused so that posted work runs on
     * that thread.
     */
    public CameraOperation(IVLCVout.Callback voutCB, String connIP, Handler handler) {
		m_handler = handler;
		connectedIP = connIP;
        m_voutCallback = voutCB;
        m_myHandler = new Handler(AppContext.getInstance().getCameraOperationHandler().getLooper());
        mMediaPlayer = newMediaPlayer();
    }

    private static LibVLC libVLC() {
        return VLCInstance.get();
    }

    /**
     * Builds a player on the shared LibVLC instance and records in mIsAudioTrack whether the
     * audiotrack output was accepted; both the constructor and resetPlay use it.
     */
    private MediaPlayer newMediaPlayer() {
    	MediaPlayer mp = new MediaPlayer(libVLC());
    	if (mp.setAudioOutput("android_audiotrack")) {
    		mIsAudioTrack = true;
    	} else {
    		mIsAudioTrack = false;
    	}
        mp.getVLCVout().addCallback(m_voutCallback);
        return mp;
    }

    public void setConnectIP(String strIP) {
    	connectedIP = strIP;
    }


    /**
     * Runs on the camera thread, after any work already queued there. Opens an encryption session
     * for the IP taken from connectedIP, sends parameters, then closes it; the branch is chosen by
     * the current CameraParam's broadCode.
     */
    public void setPlayParam() {
        m_myHandler.post(new Runnable() {

			@Override
			public void run() {
				VLCInstance.get().EncryptInit(StringUtils.getIP(connectedIP));
				if(AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode.BROAD_CODE_RT) {
                    VLCInstance.get().sendEncryptParam(2, 2, 1);
                    VLCInstance.get().sendEncryptParam(2, 2, 1);
                }else if(AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode.BROAD_CODE_RT_BOX) {
                    VLCInstance.get().sendEncryptParam(2, 2, 1);
                    VLCInstance.get().sendEncryptParam(2, 2, 1);
				}else{
                    VLCInstance.get().sendEncryptParam(2, 2, 1);
                    VLCInstance.get().sendEncryptParam(2, 2, 1);
                }
                VLCInstance.get().EncryptDeinit();
			}
        	
        });
    }

    /**
     * Pairs with destroy, which unregisters the same callback; registering without destroy keeps
     * this object reachable from the broadcast.
     */
    public void init() {
    	m_wifiState = WIFI_STATE_UNKNOWN;
    	AppContext.getInstance().getNetworkBroadcast().register(m_networkStateCallback);
    }
    
    /**
     * The player is released on the camera thread, after any setPlayParam or startPlay still
     * queued there.
     */
    public void destroy() {
    	AppContext.getInstance().getNetworkBroadcast().unregister(m_networkStateCallback);
        m_myHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaPlayer.release();
            }
        });
    }

    @SuppressWarnings("deprecation")
	public void attachSurface(FrameLayout surfaceFrame, SurfaceView surfaceView) {
		mSurfaceFrame = surfaceFrame;
        mSurfaceView = surfaceView;
        
        if(mSurfaceView != null) {
        	mSurfaceView.setVisibility(View.VISIBLE);
        }
    	// Views are detached first so the output can move to the new surface. The callback is
    	// added back because detachSurface removed it.
    	final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.detachViews();

        vout.addCallback(m_voutCallback);
        vout.setVideoView(mSurfaceView);
        vout.attachViews();
	}

    public void detachSurface() {
    	// Hides the view and removes the callback and views from the output; attachSurface
    	// restores all three.
    	if(mSurfaceView != null) {
    		mSurfaceView.setVisibility(View.GONE);
    	}
		final IVLCVout vout = mMediaPlayer.getVLCVout();
	    vout.removeCallback(m_voutCallback);
	    vout.detachViews();
	}
	
	//开始播放
    public void startPlay() {
        
        // Unlike startPlay(String), this version runs on the camera thread and adds the
        // display-rightnow and deinterlace options.
        m_myHandler.post(new Runnable() {

			@Override
			public void run() {
		        final Uri uri = Uri.parse(AppContext.getInstance().getCameraMrl(connectedIP));
		        final Media media = new Media(VLCInstance.get(), uri);
		        // Cache value 3 is passed on to VLCOptions.setMediaOptions.
		        int cache = 3;
		        mMediaPlayer.setVideoTrackEnabled(true);
		        VLCOptions.setMediaOptions(media, AppContext.getInstance(), cache);
	            media.addOption("display-rightnow=1");
	            CameraParam cparam =  AppContext.getInstance().getCameraParam();

	            // Deinterlacing is requested only when the camera reports interlace == 1; the
	            // yadif filter below is set in both cases.
	            if (cparam.interlace == 1) {
	                media.addOption("deinterlace=1");
	            }

	            
	            mMediaPlayer.setMedia(media);
	            // The player keeps the media once it is set, so the local reference can be
	            // released here.
	            media.release();

	            mMediaPlayer.setDeinterlaceFilter("yadif");

	            // The listener is set before play so that the Playing event reaches m_handler.
	            mMediaPlayer.setEventListener(mMediaPlayerListener);
		        mMediaPlayer.play();
			}
        	
        });
    }
    
    
    //IPC版本开始播放
    public void startPlay(String strURL) {
        // Runs on the caller's thread rather than m_myHandler, and sets neither display-rightnow
        // nor deinterlace options.
        int cache = 3;
        final Media media = new Media(VLCInstance.get(), strURL);
        mMediaPlayer.setVideoTrackEnabled(true);
        VLCOptions.setMediaOptions(media, AppContext.getInstance(), cache);

		
        mMediaPlayer.setMedia(media);
        media.release();
		
        mMediaPlayer.setEventListener(mMediaPlayerListener);
        mMediaPlayer.play();
    }
    
    //停止播放
    public void stopPlay() {
        // With no media set, only the pause and the track disable happen. Otherwise the listeners
        // are cleared before stop, then the media is detached and released.
        if (mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        mMediaPlayer.setVideoTrackEnabled(false);
        final Media media = mMediaPlayer.getMedia();
        if (media != null) {
          media.setEventListener(null);
          mMediaPlayer.setEventListener(null);
          mMediaPlayer.stop();
          mMediaPlayer.setMedia(null);
          media.release();
        }
    }

    public void resetPlay() {
        // The new player has the vout callback but no views, so attachSurface must be called again
        // before video shows.
        stopPlay();
        mMediaPlayer.release();
        mMediaPlayer = newMediaPlayer();
    }

    public void puasePlay() {
    	mMediaPlayer.pause();
    }

    public void resumePlay() {
        mMediaPlayer.play();
    }

    //播放中截图
    public boolean takeSnapShot(final String strName, int width, int height) {
    	return mMediaPlayer.takeSnapShot(strName, width, height);
    }

    //开始录像
    public boolean toggleRecord() {
        String path = AppContext.APP_BASE_PATH + "record" + File.separator;
        String fileName = TimeUtils.getCurrentTimeInString(TimeUtils.DEFAULT_DATE_FORMAT2);
        mCurRecordName = path + fileName + ".avi";
        Log.d("avery", "toggleRecord mCurRecordName:" + mCurRecordName);
        return mMediaPlayer.toggleRecord(path, fileName);
    }
    
    public String getCurRecordName() {
        Log.d("avery", "getCurRecordName mCurRecordName:" + mCurRecordName);
        return mCurRecordName;
    }

    public boolean isConnectting() {
        return connectting;
    }

    public void setConnectting(boolean isConnectting) {
        connectting = isConnectting;
    }

    public long getVideoLength() {
    	return mMediaPlayer.getLength();
    }

    public long getVideoTime() {
    	return mMediaPlayer.getTime();
    }

    /**
     * Passes the position to the player's setTime and returns its result; libvlc times are in
     * milliseconds.
     */
    public long setVideoTime(long iPos) {
    	return mMediaPlayer.setTime(iPos);
    }

	//player event callback
	
	private boolean mIsAudioTrack = false;
	
    /**
     * Sends each listed event type to m_handler as the message what value; other types are
     * dropped. Paused, Stopped and EndReached are also logged.
     */
    private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
            case MediaPlayer.Event.Playing:
            	m_handler.sendEmptyMessage(event.type);
                break;
            case MediaPlayer.Event.Paused:
            	Log.i(TAG, "MediaPlayer.Event.Paused");
            	m_handler.sendEmptyMessage(event.type);
                break;
            case MediaPlayer.Event.Stopped:
            	Log.i(TAG, "MediaPlayer.Event.Stopped");
            	m_handler.sendEmptyMessage(event.type);
                break;
            case MediaPlayer.Event.EndReached:
            	Log.i(TAG, "MediaPlayer.Event.EndReached");
            	m_handler.sendEmptyMessage(event.type);
                break;
            case MediaPlayer.Event.EncounteredError:
            	m_handler.sendEmptyMessage(event.type);
                break;
            case MediaPlayer.Event.TimeChanged:
            case MediaPlayer.Event.Vout:
            	m_handler.sendEmptyMessage(event.type);
                break;
            case MediaPlayer.Event.ESAdded:
            	m_handler.sendEmptyMessage(event.type);
            	break;
            case MediaPlayer.Event.ESDeleted:
            case MediaPlayer.Event.PausableChanged:
            case MediaPlayer.Event.SeekableChanged:
            	m_handler.sendEmptyMessage(event.type);
            	break;
            case MediaPlayer.Event.PositionChanged:
            	m_handler.sendEmptyMessage(event.type);
            	break;
            }
        }
    };
    
    public static final int FADE_OUT    = 1;
    public static final int SHOW_PROGRESS   = 2;
    
    private IVLCVout.Callback m_voutCallback;
    
    
    private MediaPlayer mMediaPlayer;
    private FrameLayout mSurfaceFrame;
    private SurfaceView mSurfaceView;
    
    /**
     * Expects obj to be an Intent; userData, w and h are ignored, and null is always returned.
     */
    private FTRCallback<Boolean> m_networkStateCallback = new FTRCallback<Boolean>() {

		@Override
		public Boolean process(Object obj, int userData, int w, int h) {			
			Intent intent = (Intent) obj;
            String action = intent.getAction();
            
            // Only Wi-Fi NetworkInfo in the CONNECTED or DISCONNECTED states changes m_wifiState;
            // other states, such as CONNECTING, are ignored.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                	if(networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)){
                		m_wifiState = WIFI_STATE_DISCONNECT;
                		if(m_handler != null) {
                			m_handler.sendEmptyMessage(WIFI_INAVAILABLE);
                		}
                	}else if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
                		m_wifiState = WIFI_STATE_CONNECT;
                		if(m_handler != null) {
                			m_handler.sendEmptyMessage(WIFI_AVAILABLE);
                		}
                	}
                }
            } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                // 信号变化
            	int nLevel = getStrength(AppContext.getInstance());
            	Log.i(TAG, "当前信号 " + nLevel);
                // With 5 levels calculateSignalLevel gives 0 to 4, so levels 0 and 1 trigger
                // WIFI_LOW_STRENGTH. For example, level 1 sends it and level 2 does not. When not
                // associated, getStrength gives 0, which also sends it.
                if(nLevel <= 1) {
                	if(m_handler != null) {
            			m_handler.sendEmptyMessage(WIFI_LOW_STRENGTH);
            		}
                }
            }
		
			return null;
		}
		    	// Returns 0 when the connection has no BSSID. Otherwise it maps the RSSI to one of
		    	// 5 levels.
		    	public int getStrength(Context context) {
		    		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    		if(wifiInfo.getBSSID() != null) {
		    			// 信号强度
		    			return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		    		} else {
		    			return 0;
		    		}
		    	}
    };
}
