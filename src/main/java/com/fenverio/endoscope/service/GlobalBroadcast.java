/*
 * Receives system Wi-Fi broadcasts and forwards only network-state changes to the ScanDevice
 * singleton's notifyBroadcast; signal-strength changes and every other action are ignored.
 */
package com.fenverio.endoscope.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GlobalBroadcast extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ScanDevice serve = ScanDevice.getInstance(context);
		
		if (!intent.getAction().equals(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION)) {

			if (intent.getAction().equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
			      ScanDevice JniService = ScanDevice.getInstance(context); 
			      // The intent is forwarded only when getInstance returns a non-null instance.
			      if(null != JniService)
			      {
			    	  JniService.notifyBroadcast(context,intent);
			      }
			}
		}
	}

}
