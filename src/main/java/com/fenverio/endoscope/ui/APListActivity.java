/*
 * Lists nearby Wi-Fi access points whose SSID starts with a fixed prefix, and lets the user start
 * a factory upgrade or read a version on one of them. onCreate starts a Wi-Fi scan and wires up
 * the list. onResume starts a polling loop on the main thread that refreshes scan results every 2
 * s, expires old entries and appends new SSIDs to m_ftrdevice, then asks m_DevScanHandler to
 * redraw; onPause stops it. The adapter reads m_ftrdevice directly, so that list is the state
 * shared by the poller, the click handlers and the view.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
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
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.utils.UpdateManager;
import com.fenverio.utils.WifiAdmin;

import java.util.ArrayList;
import java.util.List;

public class APListActivity extends BaseActivity {
	private static final String TAG = "DeviceListActivity";

	private static final int SCAN_RESULT = 1;
	private ListView m_DevScanListView;
	private DevicesListAdapter m_listItemAdapter;
	private View m_llLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// m_wifi must exist before onResume posts the poller, which calls refresh and getAPList on
		// it; the first scan starts here, one second before the first tick.
		m_wifi = new WifiAdmin(this);
		m_wifi.startScan();

		m_DevScanListView = (ListView) findViewById(R.id.DevScanListView);
		m_listItemAdapter = new DevicesListAdapter();
		m_DevScanListView.setAdapter(m_listItemAdapter);

		m_llLoading = findViewById(R.id.ll_loading);
		m_DevScanListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				final SweetAlertDialog sd1 = new SweetAlertDialog(BaseActivity.getCurActivity(), SweetAlertDialog.NORMAL_TYPE);
				sd1.setTitleText("按ok获取版本号");
				// position indexes m_ftrdevice directly, which matches the rows because the
				// adapter's getItem returns the same list element.
				FTRAp device = m_ftrdevice.get(position);
				final ScanResult scanResult = device.scanResult;
                final String ssid = scanResult.SSID;
				// The connection attempt starts as soon as the item is long-pressed, before the
				// dialog is confirmed; confirming only shows the version held in AppContext's
				// camera parameters.
				m_wifi.connect("88888888", ssid);

				sd1.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sd1.setTitleText("当前版本号：" + AppContext.getInstance().getCameraParam().broadVersionCode);
					}
				}).showCancelButton(true).setCancelText("Cancel");
				sd1.show();
				// Consumed, so the row's click does not follow the long press.
				return true;
			}
		});
		m_DevScanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FTRAp device = m_ftrdevice.get(position);
				final ScanResult scanResult = device.scanResult;
				final String ssid = scanResult.SSID;
				final String bssid = scanResult.BSSID;

				final SweetAlertDialog sd1 = new SweetAlertDialog(BaseActivity.getCurActivity(), SweetAlertDialog.NORMAL_TYPE);
				// The dialog title is the access point's BSSID.
				sd1.setTitleText(bssid);

				sd1.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// On confirm, the SSID is stored as the upgrade target, the phone connects
						// to it and the device address is set in AppContext, all before
						// upgadeForFactory is called.
						AppContext.getInstance().setCurUpgradeSSID(ssid);
						m_wifi.connect("88888888", ssid);
						AppContext.getInstance().setDeviceIP(AppContext.BOARD_IP);
						UpdateManager.getInstance().upgadeForFactory();
						sd1.dismiss();
					}
				}).showCancelButton(true).setCancelText("Cancel");
				sd1.show();

			}
		});


		// Opens MunualUpdateActivity on top of this screen without finishing it.
		ImageButton btn = (ImageButton) findViewById(R.id.btn_files);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(APListActivity.this, MunualUpdateActivity.class);
				startActivity(intent);
			}
		});


	}

	/**
	 *
	 * @param connectedIp
	 *            已连接设备的IP
	 */
	private void startCameraActivity(String connectedIp) {
		// The IP goes into the connect_ip extra only when non-empty, and this activity is finished
		// so Back does not return to the list.
		Intent intent = new Intent(APListActivity.this, CameraActivity.class);
		if (!StringUtils.isEmpty(connectedIp)) {
			intent.putExtra("connect_ip", connectedIp);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Returns the SSID exactly as WifiInfo reports it, so the quotes Android puts around UTF-8
	 * names appear in the title.
	 */
	public String getConnectSSID() {
		WifiManager wifiManager = (WifiManager) AppContext.getInstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first tick runs 1 s after resume and each tick reposts itself 2 s later, all on the
		// main thread through m_handler.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_wifi.refresh();
				TextView tv_device_list_title = (TextView) findViewById(R.id.tv_device_list_title);
				tv_device_list_title.setText(getConnectSSID());
				boolean needRefresh = false;
				//过滤掉非ftr设备
				List<ScanResult> ftrScanResultList = new ArrayList<ScanResult>();
				// Only SSIDs starting with XJ, FTR or WIFI_EYE are kept; for example FTR_1234
				// passes and HomeNet is dropped.
				for (ScanResult sr : m_wifi.getAPList()) {
					if (sr.SSID.startsWith("XJ") || sr.SSID.startsWith("FTR") || sr.SSID.startsWith("WIFI_EYE")) {
						ftrScanResultList.add(sr);
					}
				}
				//删除设备列表中超过30s未被发现的设备
				int oldcount = m_ftrdevice.size();
				for(int i = 0; i < oldcount; ++i){
					FTRAp ap = m_ftrdevice.get(i);
					if(ap.timestamp + 30000 < System.currentTimeMillis() ){
						// After removing index i, both i and oldcount are stepped back, so the
						// element that shifted into slot i is checked next and the loop stops at
						// the shortened length.
						m_ftrdevice.remove(i);
						--i;
						--oldcount;
						needRefresh = true;
					}
				}
				//合并设备
				for (ScanResult sr : ftrScanResultList) {
					int count = m_ftrdevice.size();
					boolean isnewitem = true;
					for(int i = 0; i < count; ++i){
						if(sr.SSID.equals(m_ftrdevice.get(i).scanResult.SSID)){
							// seen again: its 30 s start over
							m_ftrdevice.get(i).timestamp = System.currentTimeMillis();
							isnewitem = false;
							break;
						}
					}
					if(isnewitem){
						FTRAp tmp = new FTRAp();
						tmp.scanResult = sr;
						tmp.timestamp = System.currentTimeMillis();
						m_ftrdevice.add(tmp);
						needRefresh = true;
					}
				}
				// The list is redrawn only when an entry was added or removed.
				if(needRefresh){
					m_DevScanHandler.sendEmptyMessage(SCAN_RESULT);
				}
				m_handler.postDelayed(this, 2000);
			}
		}, 1000);
	}

	/**
	 * Builds a vertical slide by the view's own height: isDown true moves it from one height above
	 * into place, and false moves it from place up by one height. Fill-after keeps the end
	 * position once the animation finishes.
	 */
	private Animation createAnimation(long duration, boolean isDown) {
		AnimationSet ani = new AnimationSet(true);

		TranslateAnimation anim = null;
		if (isDown) {
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		} else {
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
		}
		anim.setDuration(duration);
		ani.addAnimation(anim);
		ani.setFillAfter(true);
		return ani;
	}

	/**
	 * Created on the main thread, so SCAN_RESULT is handled there: the adapter is told m_ftrdevice
	 * changed, then the loading panel is dismissed.
	 */
	private Handler m_DevScanHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SCAN_RESULT:
					m_listItemAdapter.notifyDataSetChanged();
					chd_wmpbox_devscan_list_fill();
					break;
			}
		}
	};
	
	/**
	 * Slides the loading panel up over 500 ms and hides it and its two children when the slide
	 * ends; once the panel is GONE, later calls do nothing. Always returns 0.
	 */
	private int chd_wmpbox_devscan_list_fill() {
		if (m_llLoading.getVisibility() != View.GONE) {
			Animation disapperAni = createAnimation(500, false);
			disapperAni.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					m_llLoading.findViewById(R.id.tv_loading).setVisibility(View.GONE);
					m_llLoading.findViewById(R.id.loading).setVisibility(View.GONE);
					m_llLoading.setVisibility(View.GONE);
				}
			});
			m_llLoading.startAnimation(disapperAni);
		}
		return 0;
	}

	private ScanDevice m_scanDevice = null;
	private WifiAdmin m_wifi;

	private Handler m_handler = new Handler();

	@Override
	protected void onPause() {
		super.onPause();
		m_handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView name;
		TextView ip;
		ImageView icon;
	}


	/**
	 * Backed directly by m_ftrdevice; item ids are list positions.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is passed in; otherwise the holder
			// stored in its tag is reused.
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
			FTRAp device = (FTRAp) getItem(position);
			ScanResult scanResult = device.scanResult;
			// Each row shows the SSID as its name and the BSSID in the second text field.
			holder.name.setText(scanResult.SSID);
			holder.ip.setText(scanResult.BSSID);

			return convertView;
		}
	}

	/**
	 * One listed access point: its scan result and the time it was last seen, which drives the
	 * 30 s expiry.
	 */
	private class FTRAp {
		public ScanResult scanResult;
		public long timestamp;
	}
	/**
	 * Kept in order of first sighting, since new access points are appended at the end.
	 */
	private ArrayList<FTRAp> m_ftrdevice = new ArrayList<FTRAp>();
    private int lastCount = 0;

}
