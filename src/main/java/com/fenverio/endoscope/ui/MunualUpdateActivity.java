/*
 * Shows the connected Wi-Fi SSID, the board version from AppContext's camera parameters, whether
 * UpdateManager reports a new version, and the update records kept by UpdateRecordDao. Tapping the
 * update row runs CheckUpdate, which writes a record for the current SSID. onResume reloads the
 * records on a worker thread and hands them to UpdateListAdapter on the main thread. The DAO is
 * created in onCreate and closed in onDestroy, so its queries belong between the two.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.UpdateRecordInfo;
import com.fenverio.endoscope.utils.UpdateRecordDao;
import com.fenverio.utils.UpdateManager;

import java.util.ArrayList;
import java.util.List;

public class MunualUpdateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MunualUpdateActivity";
    private RelativeLayout rl_update;
    private TextView versionTextView;
    private TextView ssidTextView;
    private ListView mUpdateListView;
    private UpdateListAdapter m_listItemAdapter;
    /**
     * Starts empty. onResume binds a new adapter to it, and the loaded records then replace it
     * inside the adapter.
     */
    private ArrayList<UpdateRecordInfo> updateRecordInfos = new ArrayList<>();
    private UpdateRecordDao mUpdateRecordDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_update);
        Log.i(TAG, "onCreate");

        // Views, the click listener and the DAO are set up only when there is no saved state with
        // isConflict set to true. onResume and onDestroy use these fields without checking them.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("isConflict", false)) {
            rl_update = (RelativeLayout) findViewById(R.id.update_rl_update);
            versionTextView = (TextView) findViewById(R.id.iv_update_version);
            ssidTextView = (TextView) findViewById(R.id.update_iv_ssid);
            rl_update.setOnClickListener(this);
            mUpdateListView = (ListView) findViewById(R.id.UpdateListView);
            setTheme(R.style.ActionSheetStyleiOS7);
            mUpdateRecordDao = new UpdateRecordDao(this);

        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_rl_update:
                CheckUpdate();
                break;
        }
    }

    /**
     * Records the board version for the current SSID: a new SSID is added as updating, and a known
     * SSID whose version changed is stored as updated.
     */
    private void CheckUpdate() {
        // Both values default to "0". A null SSID, or one of two characters or fewer once quotes
        // are removed, is stored as "0", and missing camera parameters give version "0". For
        // example, a reported "\"Cam01\"" becomes Cam01, which has five characters and is kept.
        String ssid = "0";
        String version = "0";
        CameraParam cparam = AppContext.getInstance().getCameraParam();
        String tmp = getConnectSSID();
        if (tmp != null) {
            tmp = tmp.replace("\"", "");
            if (tmp.length() > 2) {
                ssid = tmp;
            }
        }
        UpdateRecordInfo tmpInfo = mUpdateRecordDao.queryBySsid(ssid);
        // With no camera parameters, a known SSID is left unchanged.
        if (tmpInfo != null) {
            if (cparam != null) {
                version = cparam.broadVersionName;
                // A known SSID with an unchanged version is left as it is, so only a version
                // change marks it as updated.
                if (!version.equals(tmpInfo.version)) {
                    UpdateRecordInfo recordInfo = new UpdateRecordInfo(ssid, version, UpdateRecordInfo.UPDATE_STATUS_UPDATED);
                    mUpdateRecordDao.updateInfo(recordInfo);
                }
            }

        } else {
            // A first record is added as updating even when the version is still the "0" fallback.
            if (cparam != null) {
                version = cparam.broadVersionName;
            }
            List<UpdateRecordInfo> recordInfos = new ArrayList<UpdateRecordInfo>();
            UpdateRecordInfo recordInfo = new UpdateRecordInfo(ssid, version, UpdateRecordInfo.UPDATE_STATUS_UPDATING);
            recordInfos.add(recordInfo);
            mUpdateRecordDao.add(recordInfos);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns to the device list by opening DeviceListActivity and finishing this screen.
     */
    public void back(View view) {
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
        this.finish();

    }
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // The SSID label is only set for a name longer than two characters after quotes are
        // removed, the same rule CheckUpdate uses.
        String ssid = getConnectSSID();
        if (ssid != null) {
            ssid = ssid.replace("\"", "");
            if (ssid.length() > 2) {
                ssidTextView.setText(ssid);
            }
        }
        TextView textViewNewVersion = (TextView) findViewById(R.id.update_tv_update);
        if (UpdateManager.getInstance().hasNewVersion()) {
            textViewNewVersion.setText(R.string.found_new_version);
        } else {
            textViewNewVersion.setText("");
        }

        CameraParam cparam = AppContext.getInstance().getCameraParam();
        if (cparam != null) {
            versionTextView.setText(cparam.broadVersionName);
        }

        // A fresh adapter is bound on every resume, so the list shows the empty field list until
        // the worker thread delivers the query result.
        m_listItemAdapter = new UpdateListAdapter(updateRecordInfos);
        mUpdateListView.setAdapter(m_listItemAdapter);

        new Thread() {
            public void run() {
                super.run();
                // The database query runs on a worker thread so it does not block the main thread;
                // setData and notifyDataSetChanged are then handed to the main thread.
                final List<UpdateRecordInfo> infos = mUpdateRecordDao.query();
                // A null result leaves the list as it is.
                if (infos != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            m_listItemAdapter.setData((ArrayList<UpdateRecordInfo>) infos);
                            m_listItemAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DAO's database; no records can be read or written through it after this.
        mUpdateRecordDao.closeDB();
    }

    /**
     * Reads the SSID through the application context's WifiManager. The value may carry
     * surrounding quotes, which both callers strip.
     */
    public String getConnectSSID() {
        WifiManager wifiManager = (WifiManager) AppContext.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }
    /**
     * Holds its record list by reference. setData swaps that reference, and the caller must call
     * notifyDataSetChanged afterwards.
     */
    public class UpdateListAdapter extends BaseAdapter {
        private ArrayList<UpdateRecordInfo> updateInfo;

        public ArrayList<UpdateRecordInfo> getData() {
            return updateInfo;
        }

        public void setData(ArrayList<UpdateRecordInfo> info) {
            updateInfo = info;
        }

        public UpdateListAdapter(ArrayList<UpdateRecordInfo> devInfo) {
            this.updateInfo = devInfo;
        }

        @Override
        public int getCount() {
            return updateInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return updateInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through convertView, with the ViewHolder stored in the tag so the
            // child views are looked up only once per row view.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.update_list_item, null);
                holder = new ViewHolder();
                holder.ssid = (TextView) convertView.findViewById(R.id.ssid_name);
                holder.version = (TextView) convertView.findViewById(R.id.version_content);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_status);
                convertView.setBackgroundResource(R.drawable.sel_device_list_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UpdateRecordInfo info = updateInfo.get(position);
            holder.ssid.setText(info.ssid);
            holder.version.setText(info.version);
            // An updated record, a version change, shows the green check; any other status shows
            // the recorder icon.
            holder.icon.setImageDrawable(info.status==UpdateRecordInfo.UPDATE_STATUS_UPDATED?getResources().getDrawable(R.drawable.ic_choice_green):getResources().getDrawable(R.drawable.recorder));

            return convertView;
        }

        class ViewHolder {
            TextView ssid;
            TextView version;
            ImageView icon;
        }
    }

}
