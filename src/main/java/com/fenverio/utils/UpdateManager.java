/*
 * Keeps the phone app and the connected camera board up to date, from a remote update server or
 * from board images bundled with the app. Network, download and install steps run as messages on
 * one background HandlerThread: when no bundled board image is found, CHECK_BROAD_APP and
 * CHECK_MOBILE_APP alternate in an endless loop. That loop fetches JSON descriptors, downloads
 * files whose MD5 matches, and keeps paths and versions in the "config" SharedPreferences. A board
 * install runs INSTALL_BROAD_APP, then REINSTALL_BROAD_APP, then WAIT_BROAD_INSTALL_APP_FINISH: it
 * pushes the image through NativeUpgrade, polls the device's online state, then runs a Runnable
 * carried in msg.obj that can queue INSTALL_MOBILE_APP. Flags shared across these steps keep
 * installs from being queued twice and hold the automatic app install back until the board is
 * done.
 */
package com.fenverio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.BuildConfig;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.UpdateRecordInfo;
import com.fenverio.endoscope.ui.BaseActivity;
import com.fenverio.endoscope.utils.NativeUpgrade;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.endoscope.utils.UpdateRecordDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lazy singleton: getInstance builds it once, and the constructor starts the worker thread, so
 * creating the instance is what starts any polling.
 */
public class UpdateManager {
	/**
	 * Message codes for myHandler; only the two install codes are public.
	 */
	public static final int INSTALL_BROAD_APP=1;
	private static final int CHECK_BROAD_APP=2;
	private static final int CHECK_MOBILE_APP=3;
	public static final int INSTALL_MOBILE_APP=4;
	private static final int REINSTALL_BROAD_APP=6;
	private static final int WAIT_BROAD_INSTALL_APP_FINISH=5;

	/**
	 * Set once INSTALL_MOBILE_APP has run, so checkMobileApp stops auto-queuing the installer;
	 * cleared only after a fresh app download succeeds.
	 */
	private boolean m_hasQuestInstallApk=false;
	private String TAG="UM";

	/**
	 * Board version threshold used in the FTR_upgradeApp flavor: boards reporting a lower
	 * broadVersionCode are sent BoardImgPath, others uImagePath.
	 */
	private int m_assertVersion=4189;
	/**
	 * File names, not paths, found in the files directory by checkUpgardePkg; null means none was
	 * found, and that choice later decides which dialogs REINSTALL_BROAD_APP and
	 * WAIT_BROAD_INSTALL_APP_FINISH show.
	 */
	private String m_assertUpgradeBin,m_assretUimageBin,m_assertUpgradeApk;
	private static UpdateManager manager=null;	
	/**
	 * All handler work, including blocking sleeps and network reads, runs on this thread, so one
	 * long step delays every other queued message.
	 */
	private HandlerThread m_handlerThread=new HandlerThread("UseUp");
	private Handler myHandler;
	/**
	 * Shared by the UI-thread runnables: each one dismisses the current dialog before replacing
	 * it, so they rely on running in the order they are posted.
	 */
	private SweetAlertDialog sd1;
	private static final String AppServeFileUrl="http://192.168.1.113:8080/AppMsg.json";
	private static final String BoardServeFileUrl="http://192.168.1.113:8080/boardMsg.json";
	private static final String ServeUrl="http://192.168.1.113:8080/";
	private boolean m_hasNewMobileAppVersion=false;
	private boolean m_hasNewBroadAppVersion=false;
	/**
	 * Guards INSTALL_BROAD_APP against queuing a second board install; set true when one is queued
	 * and false again only after a new board download or a confirm in ClickCheckUpdate.
	 */
	private boolean m_installedBroadApp;
	/**
	 * True while an automatic board install is pending, which holds off the automatic app install
	 * in checkMobileApp; the board's follow-up Runnable then queues the app install itself.
	 */
	private boolean m_installMobileAppAferBroadApp;
	/**
	 * Time in ms of the last successful server fetch; 0 makes the next CHECK_BROAD_APP query at
	 * once, otherwise queries are at least three minutes apart.
	 */
	private long m_lastAccessServerTick;
	/**
	 * Base URL read from the system property endoscope.update.url, with a built-in default;
	 * descriptor paths and the relative file paths sent by the server are appended to it.
	 */
	private static final String m_remoteUrl=System.getProperty("endoscope.update.url", "https://www.update-server.example");
	private static final String m_remoteAppFileUrl=m_remoteUrl+"/Home/UpgradeMobile/index/appid/";//32位MD5APPID/
	private static final String m_remoteBroadFileUrl=m_remoteUrl+"/Home/UpgradeDevice/index/broadid/";//32位MD5	
	private String BoardImgPath;
	private String uImagePath;
	private UpdateManager()
	{
		super();
		// getLooper gives null for a thread that was never started, so the thread must be started
		// before the handler is built.
		m_handlerThread.start();
		myHandler=new Handler(m_handlerThread.getLooper()){		
			@Override  
			public void handleMessage(Message msg) {   			
				switch (msg.what) {   
				case REINSTALL_BROAD_APP:	
					// Covers the path from upgadeForFactory, which posts this message directly, so
					// a later INSTALL_BROAD_APP is ignored.
					m_installedBroadApp=true;
					{
						// In the FTR_upgradeApp flavor, waits until the phone's SSID equals the
						// upgrade SSID held by AppContext and the board has reported a nonzero
						// version, retrying every 5 s with the same msg.obj.
						if(BuildConfig.FLAVOR.startsWith("FTR_upgradeApp"))
						{
							String ssid=AppContext.getInstance().getCurUpgradeSSID();
							String curSSID=getConnectSSID();
							int versionCode=AppContext.getInstance().getCameraParam().broadVersionCode;
							if((curSSID==null || (!curSSID.equals(ssid)))||versionCode==0)
							{
								Message update=myHandler.obtainMessage(REINSTALL_BROAD_APP, msg.obj);
								myHandler.sendMessageDelayed(update,5000);
								// This break leaves the switch and ends this message; the delayed
								// copy does the retry.
								break;
							}
						}

						if(AppContext.getInstance().isDeviceOnline())
						{
							// The dialog and the board app stop are posted to the UI thread, while
							// this thread goes straight on to send the file without waiting for
							// that runnable.
							BaseActivity.getCurActivity().runOnUiThread(new Runnable(){
								@Override
								public void run(){

									sd1=new SweetAlertDialog(BaseActivity.getCurActivity(),SweetAlertDialog.PROGRESS_TYPE);
									sd1.setTitleText( BaseActivity.getCurActivity().getString(R.string.device_upgrading));
									sd1.show();
									AppContext.getInstance().killboradApp();
								}
							});
							m_installedBroadApp=true;

							NativeUpgrade nativetool=new NativeUpgrade();
							int sent;

							// Example: with broadVersionCode 4100, below 4189, BoardImgPath is
							// sent, and with 4189 or more uImagePath; the dialog then switches to
							// a burn-progress title.
							if(BuildConfig.FLAVOR.startsWith("FTR_upgradeApp"))
							{
								int versionCode=AppContext.getInstance().getCameraParam().broadVersionCode;
								if(versionCode<m_assertVersion)
								{
									sent=nativetool.SendUpgradeFile(StringUtils.getIP(AppContext.getInstance().connectedIP), BoardImgPath);
									BaseActivity.getCurActivity().runOnUiThread(new Runnable(){
										@Override
										public void run() {
											sd1.dismiss();

											sd1=new SweetAlertDialog(BaseActivity.getCurActivity(),SweetAlertDialog.PROGRESS_TYPE);
											sd1.setTitleText( "烧写rootbox");
											sd1.show();
										}
									});
								}
								else
								{
									sent=nativetool.SendUpgradeFile(StringUtils.getIP(AppContext.getInstance().connectedIP), uImagePath);
									BaseActivity.getCurActivity().runOnUiThread(new Runnable(){
										@Override
										public void run() {
											sd1.dismiss();
											sd1=new SweetAlertDialog(BaseActivity.getCurActivity(),SweetAlertDialog.PROGRESS_TYPE);
											sd1.setTitleText( "烧写uimage");
											sd1.show();
										}
									});

								}
							}else
							{
								// Other flavors always send BoardImgPath, set earlier by
								// checkAssetPkg or checkBroadAppMesg.
								sent=nativetool.SendUpgradeFile(StringUtils.getIP(AppContext.getInstance().connectedIP), BoardImgPath);
							}
							// a board that did not take the file stays online: nothing to wait for
							if(sent!=0)
							{
								BaseActivity.getCurActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										sd1.dismiss();
									}
								});
								break;
							}

							// wait until the device drops off the network while it flashes
							while(AppContext.getInstance().isDeviceOnline())
							{
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Kept in a final local so the UI-thread Runnable below can hand it on
							// to WAIT_BROAD_INSTALL_APP_FINISH after handleMessage has returned.
							final Object afterBroadApp=msg.obj;
							BaseActivity.getCurActivity().runOnUiThread(new Runnable(){
								@Override
								public void run() {
									sd1.dismiss();

									// With no bundled image, the path taken for server downloads,
									// it waits for the device to return and then finishes; with a
									// bundled image it only asks the user to reconnect, and no
									// WAIT message or follow-up Runnable is sent.
									if((m_assertUpgradeBin==null)&&(m_assretUimageBin==null))
									{
										sd1=new SweetAlertDialog(BaseActivity.getCurActivity(),SweetAlertDialog.PROGRESS_TYPE);
										sd1.setTitleText(BaseActivity.getCurActivity().getString(R.string.please_reconnect_device_wifi));
										sd1.show();
										Message update=myHandler.obtainMessage(WAIT_BROAD_INSTALL_APP_FINISH, afterBroadApp);
										myHandler.sendMessageDelayed(update,2000);
									}
									else
									{

										sd1=new SweetAlertDialog(BaseActivity.getCurActivity(),SweetAlertDialog.NORMAL_TYPE);
										sd1.setTitleText(BaseActivity.getCurActivity().getString(R.string.please_reconnect_device_wifi));
										sd1.setConfirmClickListener(new OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sweetAlertDialog) {				                 
												sd1.dismiss();								
											}
										});
										sd1.show();
									}
								}
							});
						}				
						else{
							// Device offline: retry in 5 s, keeping the same follow-up Runnable.
							Message update=myHandler.obtainMessage(REINSTALL_BROAD_APP, msg.obj);
							myHandler.sendMessageDelayed(update,5000);
						}
					}
					break;
				case INSTALL_BROAD_APP:  
					// The first request sets the flag and queues REINSTALL_BROAD_APP after 2 s;
					// later ones are dropped until the flag is cleared.
					if(m_installedBroadApp==false)
					{
						m_installedBroadApp=true;
						Message update=myHandler.obtainMessage(REINSTALL_BROAD_APP, msg.obj);
						myHandler.sendMessageDelayed(update,2000);
					}
					break;
				case WAIT_BROAD_INSTALL_APP_FINISH:
					// Rechecked every 2 s until the board is back online.
					if(AppContext.getInstance().isDeviceOnline())
					{
						BaseActivity.getCurActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// The success dialog replaces the progress dialog only when no
								// bundled plain board bin was used.
								if(m_assertUpgradeBin==null)
								{
									sd1.dismiss();
									sd1=new SweetAlertDialog(BaseActivity.getCurActivity(),SweetAlertDialog.SUCCESS_TYPE);
									sd1.setTitleText(AppContext.getInstance().getString(R.string.board_update_sucess));									
									sd1.show();	
								}	

							}

						});
						// The follow-up Runnable runs here on the handler thread, not the UI
						// thread; it is null when the install came from upgadeForFactory.
						Runnable noQuery = (Runnable)msg.obj;

						if (noQuery != null)
							noQuery.run();
					}
					else
					{			
						Message update=myHandler.obtainMessage(WAIT_BROAD_INSTALL_APP_FINISH, msg.obj);
						myHandler.sendMessageDelayed(update,2000);
					}
					break;
				case CHECK_BROAD_APP:
					// Runs a check when no fetch has succeeded yet or the last one was over 180000
					// ms ago. Example: last fetch at 1000000 and now 1100000 gives 1180000 > now,
					// so it asks again in 15 s. A check is followed 1 s later by the app check,
					// which requeues this message, so once started the polling never stops.
					if(!((m_lastAccessServerTick!=0)&&(m_lastAccessServerTick+3*60*1000)>System.currentTimeMillis()))
					{
						checkBroadAppMesg();
						myHandler.sendEmptyMessageDelayed(CHECK_MOBILE_APP,1000);
					}
					else{
						myHandler.sendEmptyMessageDelayed(CHECK_BROAD_APP,15*1000);
					}
					break;
				case CHECK_MOBILE_APP:
					checkMobileApp();
					myHandler.sendEmptyMessageDelayed(CHECK_BROAD_APP,15*1000);
					break;
				case INSTALL_MOBILE_APP:
					// Set before the version check, so even a request that installs nothing stops
					// checkMobileApp from auto-queuing this again until a new download clears it.
					m_hasQuestInstallApk=true;
					String Path;
					int version;

					SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config",Context.MODE_PRIVATE);	
					// With the default "0" no installed versionCode of 0 or more is older, so
					// nothing is installed.
					version=Integer.parseInt(sp.getString("AppServeVersion", "0"));
					if((AppContext.getInstance().getPackageInfo().versionCode < version))
					{
						Path=sp.getString("AppSavePath", "");
						File m_file=new File(Path);
						if(m_file.exists())
						{								
							InstallAppPackage(AppContext.getInstance(),Path);
							m_hasQuestInstallApk=true;								
						}							
					}	
					break;
				default:  
					break;  		    
				}  
			}  
		};

		// With a bundled board image, server polling never starts; the image is pushed only
		// through upgadeForFactory or INSTALL_BROAD_APP.
		if(checkAssetPkg()==false)
			myHandler.sendEmptyMessageDelayed(CHECK_BROAD_APP,1000);	
	}
	/**
	 * Scans the app's files directory and keeps the last matching name of each kind, so with
	 * several the winner depends on the order File.list returns. Names starting with upgrade and
	 * ending .bin go to m_assretUimageBin, other .bin files to m_assertUpgradeBin, .apk files to
	 * m_assertUpgradeApk. Returns false, with a toast, when three or more plain .bin or .apk files
	 * exist; the uimage count is not checked.
	 */
	private  boolean checkUpgardePkg()
	{
		boolean re=true;
		File checkFile=new File(""+AppContext.getInstance().getFilesDir());	
		String []filelist=checkFile.list();
		int binfile=0,apkfile=0,uimage=0;
		for(String filebin:filelist)
		{
			if((filebin.startsWith("upgrade"))&&(filebin.endsWith(".bin")))
			{	
				uimage++;
				m_assretUimageBin=filebin;
			}else if(filebin.endsWith(".bin"))
			{
				binfile++;	
				m_assertUpgradeBin= filebin;	

			}else if(filebin.endsWith(".apk"))
			{
				apkfile++;
				m_assertUpgradeApk=filebin;
			}
		}
		if((binfile>2)||(apkfile>2))
		{
			Toast.makeText(AppContext.getInstance(),"发现多个升级包，请删除程序，再安装",Toast.LENGTH_LONG).show();
			re=false;
		}
		return re;		
	}
	/**
	 * Returns true only when ac.copyWithList() and checkUpgardePkg both return true and at least
	 * one .bin was found; then the paths are set and the device IP is set to AppContext.BOARD_IP.
	 * An IOException yields false.
	 */
	private boolean checkAssetPkg()
	{	
		boolean re=false;		
		AssetCopyer ac = new AssetCopyer(AppContext.getInstance());

		try {
			if(ac.copyWithList()&&checkUpgardePkg())
			{

				if(m_assertUpgradeBin!=null)
				{
					BoardImgPath= AppContext.getInstance().getFilesDir() + "/"+m_assertUpgradeBin;	

				}
				if(m_assretUimageBin!=null)
				{
					uImagePath=AppContext.getInstance().getFilesDir() + "/"+m_assretUimageBin;
				}
				if((m_assertUpgradeBin!=null)||(m_assretUimageBin!=null)) 
				{	
					AppContext.getInstance().setDeviceIP(AppContext.BOARD_IP);	
					re=true;
				}
			}

		} catch (IOException e) {		
			e.printStackTrace();
		}
		return re;
	}

	/**
	 * Wi-Fi SSID without its surrounding quotes: they become spaces and trim drops them, so
	 * "\"Cam01\"" gives Cam01; a null SSID gives an empty string.
	 */
	public String getConnectSSID()
	{
		WifiManager wifiManager = (WifiManager)AppContext.getInstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo.getSSID(); 
		if(ssid==null)
			return "";

		ssid=ssid.replace('"', ' ');
		ssid=ssid.trim();
		return ssid;
	}

	/**
	 * Writes an update record for the current board: type 1 adds one in UPDATING state, type 2
	 * updates it to UPDATED, other values write nothing. The ssid stays "0" unless the cleaned
	 * SSID is longer than two characters; model is the board version name, or empty with no
	 * CameraParam. Errors are printed and it always returns 0.
	 */
	private int reflashRecordInfo(int type){
		try {
			String model="";
			String ssid = "0";
			CameraParam cparam = AppContext.getInstance().getCameraParam();
			if(cparam!=null){
				model = cparam.broadVersionName;
			}
			String tmp = getConnectSSID();
			if(tmp!=null){
				tmp = tmp.replace("\"", "");
				if(tmp.length()>2){
					ssid = tmp;
				}
			}

			UpdateRecordDao updateRecordDao = new UpdateRecordDao(AppContext.getInstance());
			if(type == 1){
				List<UpdateRecordInfo> recordInfos = new ArrayList<UpdateRecordInfo>();
				UpdateRecordInfo recordInfo = new UpdateRecordInfo(ssid, model, UpdateRecordInfo.UPDATE_STATUS_UPDATING);
				recordInfos.add(recordInfo);
				updateRecordDao.add(recordInfos);
			}else if(type == 2){
				UpdateRecordInfo recordInfo = new UpdateRecordInfo(ssid, model, UpdateRecordInfo.UPDATE_STATUS_UPDATED);
				updateRecordDao.updateInfo(recordInfo);
			}
			updateRecordDao.closeDB();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Posts REINSTALL_BROAD_APP directly, skipping the m_installedBroadApp guard of
	 * INSTALL_BROAD_APP, and with no follow-up Runnable.
	 */
	public void upgadeForFactory()
	{
		myHandler.sendEmptyMessage(REINSTALL_BROAD_APP);
	}
	public static UpdateManager getInstance(){
		if(manager==null)
		{
			manager = new UpdateManager();
		}
		return manager;
	}	

	/**
	 * Fetches the app descriptor: the application id with dots turned to dashes is passed to
	 * to.stringToMD5, and the result with the mobile UUID forms the path. Connect timeout is 2 s.
	 * Any exception, including an HTTP error status, yields null and leaves m_lastAccessServerTick
	 * unchanged; an empty body also yields null.
	 */
	private String getServerAppMSG()
	{
		String serverJson = null;
		byte[] buffer = new byte[1024]; 
		HttpURLConnection connect=null;
		BufferedInputStream bis = null;	
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		String appidMd5=to.stringToMD5(BuildConfig.APPLICATION_ID.replace('.', '-')) ;
		try 
		{ 

			URL serverURL = new URL(m_remoteAppFileUrl+appidMd5+"/mobileid/"+AppContext.getInstance().getMobileUUID()+"/");
			connect = (HttpURLConnection)serverURL.openConnection();
			connect.setConnectTimeout(2000);
			bis = new BufferedInputStream(connect.getInputStream());                
			int n=0;
			while((n=bis.read(buffer))!=-1) {  
				reply.write(buffer,0,n);
				// Rebuilt from the whole buffer after each chunk, so after the loop it holds the
				// full reply.
				serverJson=reply.toString();
			}
			bis.close();
			connect.disconnect();	
			m_lastAccessServerTick=System.currentTimeMillis();
		} catch (Exception e) {
			try {
				if(bis!=null)
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(connect!=null)	
				connect.disconnect();
			serverJson=null;	
		}	
		return serverJson;
	}

	/**
	 * Board counterpart of getServerAppMSG, keyed by customId and broadCode joined with a dash; if
	 * either is unset it returns null with no request, so the tick stays as it was and every cycle
	 * tries again.
	 */
	private String getServerBoardMSG()
	{
		String serverJson = null;
		byte[] buffer = new byte[1024]; 
		HttpURLConnection connect=null;
		BufferedInputStream bis = null;	
		String customId=getCustomId();
		String broadCode=getBroadCode();
		if(customId.equals("")||broadCode.equals(""))
			return null;
		String broadIdMd5=to.stringToMD5(customId+"-"+broadCode);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try 
		{ 


			URL serverURL = new URL(m_remoteBroadFileUrl+broadIdMd5+"/"+"mobileid/"+AppContext.getInstance().getMobileUUID()+"/");
			connect = (HttpURLConnection)serverURL.openConnection();
			connect.setConnectTimeout(2000);
			bis = new BufferedInputStream(connect.getInputStream());                
			int n=0;          
			while(-1!=(n=bis.read(buffer))) {  
				reply.write(buffer,0,n);
				serverJson=reply.toString();
			}
			bis.close();
			connect.disconnect();	
			m_lastAccessServerTick=System.currentTimeMillis();
		} catch (Exception e) {
			try {
				if(bis!=null)
					bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(connect!=null)	
				connect.disconnect();
			serverJson=null;	
		}	
		return serverJson;
	}
	/**
	 * saveBroadCode and saveCustomId store the two keys getServerBoardMSG needs; commit writes
	 * them synchronously.
	 */
	public	void saveBroadCode(String code)
	{
		SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sp.edit();  
		editor.putString("broadCode", code);
		editor.commit();
	}
	public	void saveCustomId(String id)
	{
		SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sp.edit();  
		editor.putString("customId", id);
		editor.commit();

	}
	private	String getCustomId()
	{
		SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);	
		return sp.getString("customId", "");	
	}
	private	String getBroadCode()
	{
		SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);	
		return sp.getString("broadCode", "");	
	}
	/**
	 * Runs on the handler thread from CHECK_MOBILE_APP. Downloads a new APK only when the server
	 * version is above both the stored one and the installed versionCode; example: stored "0",
	 * server "105", installed 103 gives 0<105 and 103<105, so it downloads. Results are kept in
	 * SharedPreferences so they survive restarts.
	 */
	private void checkMobileApp(){

		SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sp.edit();  
		String Path=sp.getString("AppSavePath", "");
		String appServerVersion=sp.getString("AppServeVersion", "0");
		String appUpdateType=sp.getString("AppUpdateType", "");

		String newAppServerVersion = null;
		String newAppUpdateUrl = null;
		String newAppUpdateType=null;
		String newAppServerVersionName=null;		
		String newAppFileMD5=null;
		String serverJson = manager.getServerAppMSG();
		if(serverJson!=null)
		{
			// A reply starting with null is treated as no descriptor; JSON or number errors are
			// printed and the stored values are kept.
			if(!serverJson.startsWith("null"))
			{
				try {
					JSONObject object = new JSONObject(serverJson);
					newAppServerVersion=object.getString("version");
					newAppUpdateUrl=object.getString("url");
					newAppUpdateType=object.getString("type");
					newAppServerVersionName=object.getString("versionName");
					newAppFileMD5=object.getString("fileMD5");

					int version=Integer.parseInt(appServerVersion);
					int newVersion = Integer.parseInt(newAppServerVersion);							
					int appVersion = AppContext.getInstance().getPackageInfo().versionCode;
					if((version < newVersion)&&(appVersion < newVersion))
					{							
						// The previously stored APK is deleted first; savePath is the files
						// directory plus the last segment of the server URL.
						DelectExistFile(Path);
						String savePath= AppContext.getInstance().getFilesDir()+"/"
								+new File(newAppUpdateUrl).getName();
						if(downloadFile(null,newAppUpdateUrl,newAppUpdateType,savePath,newAppFileMD5)==0)
						{
							editor.putString("AppSavePath", savePath);
							editor.putString("AppServeVersion", newAppServerVersion);
							editor.putString("AppServeVersionName", newAppServerVersionName);
							editor.putString("AppUpdateType", newAppUpdateType);														
							editor.commit();

							Path=savePath;
							appServerVersion=newAppServerVersion;
							appUpdateType= newAppUpdateType;								
							// A fresh APK re-enables the automatic install below.
							m_hasQuestInstallApk=false;
						}							
						else
						{
							// On a failed download or MD5 mismatch everything stored is cleared
							// and the tick reset, so the next cycle retries at once.
							m_lastAccessServerTick=0;
							DelectExistFile(savePath);								
							editor.putString("AppSavePath", "");
							editor.putString("AppServeVersion", "0");
							editor.putString("AppServeVersionName", "");
							editor.putString("AppUpdateType", "");								
							editor.commit();	
						}							
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		// Based on stored prefs whether or not this fetch worked, so hasNewVersion stays true
		// while a downloaded newer APK sits on disk.
		boolean newerVersion=(AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServerVersion)) ;
		boolean fileExists= new File(Path).exists();
		if(newerVersion && fileExists)
		{
			m_hasNewMobileAppVersion=true;
		}			
		else
			m_hasNewMobileAppVersion=false;

		// Auto install only for type "Auto", when no install was requested yet and no automatic
		// board install is pending.
		if(	(AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServerVersion))
				&&new File(Path).exists()&&appUpdateType.equals("Auto")&&(!m_hasQuestInstallApk&&!m_installMobileAppAferBroadApp))
		{
			myHandler.sendEmptyMessage(INSTALL_MOBILE_APP);	
		}	

	}
	/**
	 * True when a newer APK is downloaded, or a newer image for the matching board.
	 */
	public boolean hasNewVersion()
	{
		return m_hasNewMobileAppVersion||m_hasNewBroadAppVersion;
	}
	/**
	 * Board counterpart of checkMobileApp, run from CHECK_BROAD_APP. It downloads whenever the
	 * server version is above the stored one; the board's own version is compared only afterwards,
	 * when deciding to flag or install.
	 */
	private void checkBroadAppMesg()
	{
		SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config",Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = sp.edit();

		String boardServerVersion=sp.getString("BoardServeVersion", "0");
		String Path=sp.getString("BoardSavePath", "");
		String boardUpdateType=sp.getString("BoardUpdateType", "");		
		String broadIdMd5=sp.getString("BroadId", "UNKNOWN");


		String newBoardServerVersion = null;
		String newBoardUpdateUrl = null;
		String newBoardUpdateType=null;
		String newBoardServerVersionName=null;		
		String newBoardFileMD5=null;
		String newBroadId=null;
		String serverJson = manager.getServerBoardMSG();
		if(serverJson!=null)
		{
			if(!serverJson.startsWith("null"))			
			{
				try {
					JSONObject object = new JSONObject(serverJson);
					newBoardServerVersion=object.getString("version");
					newBoardUpdateUrl=object.getString("url");
					newBoardUpdateType=object.getString("type");
					newBoardServerVersionName=object.getString("versionName");
					newBoardFileMD5=object.getString("fileMD5");
					newBroadId=object.getString("broadid");


					int version=Integer.parseInt(boardServerVersion);
					int newVersion = Integer.parseInt(newBoardServerVersion);	
					if(version < newVersion)
					{
						DelectExistFile(Path);
						String savePath= AppContext.getInstance().getFilesDir()+"/"
								+new File(newBoardUpdateUrl).getName();
						if(downloadFile(null,newBoardUpdateUrl,newBoardUpdateType,savePath,newBoardFileMD5)==0)
						{
							editor.putString("BoardSavePath", savePath);
							editor.putString("BoardServeVersion", newBoardServerVersion);
							editor.putString("BoardServeVersionName", newBoardServerVersionName);
							editor.putString("BoardUpdateType", newBoardUpdateType);
							editor.putString("BroadId", newBroadId);														
							editor.commit();		

							Path=savePath;
							boardUpdateType=newBoardUpdateType;
							boardServerVersion=newBoardServerVersion;
							broadIdMd5=newBroadId;
							// A new image re-arms INSTALL_BROAD_APP.
							m_installedBroadApp=false;
						}							
						else
						{
							m_lastAccessServerTick=0;
							DelectExistFile(savePath);								
							editor.putString("BoardSavePath", "");
							editor.putString("BoardServeVersion", "0");
							editor.putString("BoardServeVersionName", "");
							editor.putString("BoardUpdateType", "");
							editor.putString("BroadId", "");
							editor.commit();
						}		
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// The new-version flag needs the board's reported id to match the stored broadid and a
		// known, lower version; example: board 300, stored "310" and the file present gives true.
		boolean hasBroadIdMd5=false,broadIdMatches=false;
		if(AppContext.getInstance().getCameraParam().getBroadIdMd5()!=null)
			hasBroadIdMd5=true;
		if(hasBroadIdMd5&&AppContext.getInstance().getCameraParam().getBroadIdMd5().equals(broadIdMd5))
			broadIdMatches=true;	
		File downloadedFile=new File(Path);		
		if(broadIdMatches&&(AppContext.getInstance().getCameraParam().broadVersionCode!=0)&&
				AppContext.getInstance().getCameraParam().broadVersionCode<Integer.parseInt(boardServerVersion)&&
				downloadedFile.exists())
		{
			m_hasNewBroadAppVersion=true;	
		}			
		else
			m_hasNewBroadAppVersion=false;
		// Replaced with the stored download path on every check; this is what REINSTALL_BROAD_APP
		// sends.
		BoardImgPath=Path;     	
		// Automatic board install needs type "Auto", a known lower board version, a connected IP
		// and the file; unlike the flag above it does not compare broadid. The Runnable rereads
		// prefs, so it acts on the app state at the time the board finishes.
		if(boardUpdateType.equals("Auto")&&						
				((AppContext.getInstance().getCameraParam().broadVersionCode<Integer.parseInt(boardServerVersion)&&
						(AppContext.getInstance().getCameraParam().broadVersionCode!=0))
						&&(!AppContext.getInstance().connectedIP.equals("")))
						&&downloadedFile.exists())
		{
			m_installMobileAppAferBroadApp=true;
			Message msg=myHandler.obtainMessage(INSTALL_BROAD_APP, new Runnable() {

				@Override
				public void run() {
					SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config",Context.MODE_PRIVATE);	
					String appServerVersion= sp.getString("AppServeVersion", "0");
					String Path=sp.getString("AppSavePath", "");
					String appUpdateType=sp.getString("AppUpdateType", "");

					if((AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServerVersion))
							&&new File(Path).exists()&&appUpdateType.equals("Auto"))
					{
						myHandler.sendEmptyMessage(INSTALL_MOBILE_APP);	
					}				
				}
			});
			msg.sendToTarget();
		}
		else
			m_installMobileAppAferBroadApp=false;

	}

	private void DelectExistFile(String path)
	{
		File f = new File(path);
		if(f.exists())
		{
			f.delete();
		}
	}
	
	/**
	 * 校验MD5是否一致
	 * @param path
	 * @param fileMD5
	 * @return true if the file's MD5 equals fileMD5
	 */
	private boolean JudgeMD5(String path,String fileMD5)
	{				
		File file = new File(path);
		String  md5Val  =   getFileMD5(file);
		if(md5Val!=null&&md5Val.equals(fileMD5))
			return true;
		return false;
	}
	/**
	 * Hex MD5 of the file contents, read in 1 KB blocks. %032x keeps leading zeros, so a digest
	 * starting with byte 0x0a gives "0a…", always 32 lowercase digits; JudgeMD5 compares
	 * case-sensitively, so the expected value must be lowercase too. Returns null for a non-file
	 * or on a read error.
	 */
	private static String getFileMD5(File file) {             
		if (!file.isFile()) {             
			return null;             
		}             
		MessageDigest digest = null;             
		FileInputStream in=null;             
		byte buffer[] = new byte[1024];             
		int len;             
		try {             
			digest = MessageDigest.getInstance("MD5");             
			in = new FileInputStream(file);             
			while ((len = in.read(buffer, 0, 1024)) != -1) {         
				digest.update(buffer, 0, len);         
			}         
			in.close();             
		} catch (Exception e) {             
			e.printStackTrace();             
			try {
				if(in!=null)
					in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;             
		}             
		BigInteger bigInt = new BigInteger(1, digest.digest());             
		return String.format("%032x", bigInt);            
	}             

	/**
	 * @param context 上下文对象
	 * @return 0:下载完成;-1:下载出错 
	 */

	private int downloadFile(Context context,String url,String type, String savePath,String fileMD5) {
		try { 
			// url is a path that is appended to m_remoteUrl.
			URL serverURL = new URL(m_remoteUrl+url);


			HttpURLConnection connect = (HttpURLConnection)serverURL.openConnection();
			BufferedInputStream bis = new BufferedInputStream(connect.getInputStream());
			File apkfile = new File(savePath);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(apkfile));        
			int fileLength = connect.getContentLength();
			int downLength = 0;
			int progress = 0;
			byte[] buffer = new byte[1024]; 
			int n=0;          
			while(-1!=(n=bis.read(buffer,0,buffer.length))) {  
				bos.write(buffer,0,n);
				downLength += n;
				// Ends at 100 only when the bytes read equal Content-Length: 2048 of 2048 gives
				// 100, while 2047 of 2048 gives 99 and the call returns -1 with no MD5 check.
				progress = (int) (((float)downLength / fileLength) * 100);
			}
			bis.close();
			bos.close();
			connect.disconnect(); 
			// Makes the file and the files directory readable by all, so the package installer
			// started by InstallAppPackage can open it through its file URI.
			apkfile.setReadable(true,false);
			AppContext.getInstance().getFilesDir().setReadable(true,false);
			// with no content length (chunked) the MD5 alone tells a whole file
			if(progress==100||fileLength<0){
				if(JudgeMD5(savePath,fileMD5))
				{
					return 0;
				}
				else
					return -1;
			}


		} catch(Exception e) {                     
			e.printStackTrace();
		} 
		return -1;
	}
	/**
	 * Opens the system installer for the APK; FLAG_ACTIVITY_NEW_TASK is needed because the caller
	 * passes the application context, not an Activity.
	 */
	private void InstallAppPackage(Context context,String savePath){

		File file = new File(savePath);

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Manual check run on the UI thread; it uses only stored prefs and makes no request. If the
	 * board is connected and behind the stored board version, it offers a board install; otherwise
	 * it queues INSTALL_MOBILE_APP when the installed app is older than the stored app version, or
	 * reports that it is up to date.
	 */
	public void ClickCheckUpdate(Context context){

		SharedPreferences sp = AppContext.getInstance().getSharedPreferences("config",Context.MODE_PRIVATE);				 
		String Path=sp.getString("AppSavePath", "");
		String appServerVersion=sp.getString("AppServeVersion", "0");
		String appUpdateType=sp.getString("AppUpdateType", "");
		String boardServerVersion=sp.getString("BoardServeVersion", "0");
		String BoardPath=sp.getString("BoardSavePath", "");
		String BoardUpdateType=sp.getString("BoardUpdateType", "");	
		if((AppContext.getInstance().getCameraParam().broadVersionCode<Integer.parseInt(boardServerVersion))&&
				(AppContext.getInstance().getCameraParam().broadVersionCode!=0)&&
				(!AppContext.getInstance().connectedIP.equals("")))		
		{
			if(AppContext.getInstance().isDeviceOnline())
			{
				Activity act= BaseActivity.getCurActivity();
				new SweetAlertDialog(act,SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(AppContext.getInstance().getString(R.string.board_check_latest_version))
				.setContentText(AppContext.getInstance().getString(R.string.latest_version) +boardServerVersion+"\n")
				.setCancelText(AppContext.getInstance().getString(R.string.update_next_time))
				.setConfirmText(AppContext.getInstance().getString(R.string.update_now))
				.showCancelButton(false)
				.setCancelClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.hide();
						if( (AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServerVersion)))
						{
							myHandler.sendEmptyMessage(INSTALL_MOBILE_APP);	
						}				    
					}
				})
				.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.hide();
						// Clears the guard so INSTALL_BROAD_APP is honored even after an earlier
						// install; the Runnable queues the app install once the board finishes.
						m_installedBroadApp=false;
						Message msg=myHandler.obtainMessage(INSTALL_BROAD_APP, new Runnable() {

							@Override
							public void run() {

								if((AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServerVersion)))
								{
									myHandler.sendEmptyMessage(INSTALL_MOBILE_APP);	
								}
							}
						});
						msg.sendToTarget();
					}
				}).show();
			}
			else
			{
				// Board not online: tell the user to connect, and on confirm still queue the app
				// install if the app is behind.
				new SweetAlertDialog(BaseActivity.getCurActivity(),SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(AppContext.getInstance().getString(R.string.board_check_latest_version))
				.setContentText("请连接到板子网络")
				.setConfirmText(AppContext.getInstance().getString(R.string.update_next_time))
				.showCancelButton(false)
				.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.hide();
						if( (AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServerVersion)))
						{
							myHandler.sendEmptyMessage(INSTALL_MOBILE_APP);	
						}				    
					}
				}).show();
			}

		}

		else
		{
			// This path does not check AppUpdateType, so a non-Auto APK is installed too;
			// INSTALL_MOBILE_APP still checks that the file exists.
			if((AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServerVersion)))
			{
				myHandler.sendEmptyMessage(INSTALL_MOBILE_APP);	
			}	
			else
				new SweetAlertDialog(context,SweetAlertDialog.NORMAL_TYPE)
			.setTitleText(AppContext.getInstance().getString(R.string.is_latest_version))
			.setConfirmText(AppContext.getInstance().getString(R.string.confirm))	
			.setConfirmClickListener(new OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.hide();
				}
			}).show();	

		}
	}
}
