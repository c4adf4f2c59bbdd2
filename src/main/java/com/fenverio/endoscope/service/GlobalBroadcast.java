/*
 * Receives system Wi-Fi broadcasts and forwards only network-state changes to the ScanDevice
 * singleton's notifyBroadcast; signal-strength changes and every other action are ignored.
 */
package com.fenverio.endoscope.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class GlobalBroadcast extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ScanDevice serve = ScanDevice.getInstance(context);
		
		if (!action.equals(WifiManager.RSSI_CHANGED_ACTION)) {

			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
			      ScanDevice scanDevice = ScanDevice.getInstance(context); 
			      // The intent is forwarded only when getInstance returns a non-null instance.
			      if(null != scanDevice)
			      {
			    	  scanDevice.notifyBroadcast(context,intent);
			      }
			}
		}
	}

}
