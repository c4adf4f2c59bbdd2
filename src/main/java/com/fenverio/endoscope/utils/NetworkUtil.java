/*
 * Helpers for network state and IPv4 address math. getBroadcastAddress tries three sources in
 * turn: DHCP properties for eth0 read through getprop, then ifconfig eth0 output, then the Wi-Fi
 * DHCP info. From the chosen source it forms the broadcast address as ip AND mask OR NOT mask.
 * Addresses are packed into ints with the first octet in the lowest byte, the same layout as
 * DhcpInfo and WifiInfo integers, which int2ip turns back into dotted text.
 */
package com.fenverio.endoscope.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenverio.endoscope.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public class NetworkUtil {
	
	private static InetAddress calcBroadcastAddress(InetAddress mask, InetAddress ip) throws IOException {
		int ipaddress = getIntAddress(ip);
		int maskaddress = getIntAddress(mask);
		int broadcast = ipaddress & maskaddress | ~maskaddress;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) (broadcast >> (k * 8) & 0xff);
		return InetAddress.getByAddress(quads);
	}

	public static InetAddress getBroadcastAddress() throws IOException {
		InetAddress address;
		String strIp = getCommandResult("/system/bin/getprop", "dhcp.eth0.ipaddress");
		String strMask = getCommandResult("/system/bin/getprop", "dhcp.eth0.mask");
		// Output that is only a newline is taken to mean eth0 has no DHCP address, and the method
		// falls back to ifconfig.
		if(!strIp.equals("\n")){
			InetAddress mask = InetAddress.getByName(strMask.trim());
			InetAddress ip = InetAddress.getByName(strIp.trim());
			Log.v("ws-discovery", "auto ip:" + strIp);
			address = NetworkUtil.calcBroadcastAddress(mask, ip);
		}else{
			strIp = getCommandResult("/system/bin/ifconfig", "eth0");
			// This expects ifconfig output in which the third and fifth single-space-separated
			// tokens are the IP and the mask. Output with fewer than five tokens falls through to
			// Wi-Fi.
			String [] netInfo = strIp.split(" ");
			if (netInfo.length >= 5) {
				InetAddress mask = InetAddress.getByName(netInfo[4]);
				InetAddress ip = InetAddress.getByName(netInfo[2]);
				Log.v("ws-discovery", "manual ip:" + netInfo[2]);
				address = NetworkUtil.calcBroadcastAddress(mask, ip);
			}else {
				WifiManager wifi = (WifiManager) AppContext.getInstance().getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcp = wifi.getDhcpInfo();
				Log.v("ws-discovery", "wifi ip:" + Integer.toString(dhcp.ipAddress));
				// DhcpInfo integers already use the low-byte-first layout, so the same formula and
				// unpacking apply without getIntAddress.
				int broadcast = dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;
				byte[] quads = new byte[4];
				for (int k = 0; k < 4; k++)
					quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
				address = InetAddress.getByAddress(quads);
			}
		}
		return address;
	}
	
	private static int getIntAddress(InetAddress address) {
		byte[] addrs = address.getAddress();
		// Example: bytes 192, 168, 1, 20 pack to 0x1401A8C0, with the first octet in the lowest
		// byte.
		return ((addrs[3] & 0xff) << 24) | ((addrs[2] & 0xff) << 16) | ((addrs[1] & 0xff) << 8) | (addrs[0] & 0xff);
	}

	private static String getCommandResult(String commands, String args){
		Process process = null;
		String inet = null;
		try {
			// stderr is merged into stdout, so error text becomes part of the result. An
			// IOException makes the method return null.
			process = new ProcessBuilder().command(commands,args).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int count;
			// Reads until the command ends, so a command that prints nothing gives "".
			while((count = in.read(b)) != -1){
				out.write(b, 0, count);
			}
			inet = out.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				// The process is destroyed even after a failed read.
				process.destroy();
			}
		}
		return inet;
	}
	
	/**
	 * Returns true only when some network whose type name is exactly "WIFI" is connected.
	 */
	public static boolean isWiFiActive(Context inContext) {
		Context context = inContext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true if any network reports State.CONNECTED; returns false for a null manager or an
	 * empty or null array.
	 */
	public boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager == null){
			return false;
		}else{
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			if(networkInfo != null && networkInfo.length >0){
				for (int i = 0; i < networkInfo.length; i++) {
					if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
				}
				return false;
			}else{
				return false;
			}
		}
	}
	
	public static boolean checkEnable(Context context)
	{
		boolean enabled = false;
		// The result depends only on the active network, which must exist and report itself
		// available.
		NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if ((networkInfo != null) && (networkInfo.isAvailable()))
			enabled = true;
		return enabled;
	}

	public static String int2ip(int ipInt) {
		StringBuilder sb = new StringBuilder();
		sb.append(ipInt & 0xFF).append(".");
		sb.append((ipInt >> 8) & 0xFF).append(".");
		sb.append((ipInt >> 16) & 0xFF).append(".");
		sb.append((ipInt >> 24) & 0xFF);
		return sb.toString();
	}

	public static String getLocalIpAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			return int2ip(ipAddress);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
}
