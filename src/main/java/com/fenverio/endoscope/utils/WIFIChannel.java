/*
 * Runs a single command channel to the board on TCP port 8855, built on DelayMessage. send puts
 * command strings on the DelayMessage queue. They are held until the TCP connect callback sets
 * isTcpConnect, then passed to Cmd one at a time on the DelayMessage thread. Outgoing data goes
 * from Cmd through DataInterity to TCPClient. Incoming data goes from TCPClient through
 * DataInterity to ReadWIFIChannel, which stores a channel number in AppContext. close schedules
 * deinit, which tears down the client and clears the singleton.
 */
package com.fenverio.endoscope.utils;

import android.util.Log;

import com.fenverio.endoscope.AppContext;
import com.fenverio.tangram.base.DataUnit;
import com.fenverio.tangram.modules.Cmd;
import com.fenverio.tangram.modules.DataInterity;
import com.fenverio.tangram.modules.TCPClient;
import com.fenverio.utils.FTRCallback;

public class WIFIChannel extends DelayMessage {

	public static interface CameraBroadCtrlCallback {
		int process(int what,int p1,int p2);
	}

	private static Object lock = new Object();
	private static WIFIChannel m_instance = null;
	private TCPClient m_tcpclient = null;
	private Cmd m_DeviceCmd;

	private boolean isTcpConnect=false;
	private FTRCallback<Void> m_cmdCallback;

	private WIFIChannel() {
		if(m_DeviceCmd==null){
			Cmd cmd = new Cmd();
			DataInterity di = new DataInterity();
			String ip = StringUtils.getIP(AppContext.getInstance().connectedIP);
			// If no connected IP is known, the channel falls back to AppContext.BOARD_IP.
			if(ip==null||ip.equals("")){
				ip=AppContext.BOARD_IP;
			}
			m_DeviceCmd=cmd;
			TCPClient tcpClient = new TCPClient(ip, 8855,
					new Runnable() {
						@Override
						public void run() {
							// The connect callback sets the flag that releases queued commands;
							// m_cmdCallback is told only when one has been set by then.
							isTcpConnect = true;
							if(m_DeviceCmd !=null){
								m_DeviceCmd.send("/bin/echo android>/tmp/android");
								if (m_cmdCallback != null)
									m_cmdCallback.process(null,0,0,0);
							}
						}
					});
			tcpClient.setReConnect(false);
			m_tcpclient = tcpClient;
			m_DeviceCmd.add(di, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
			di.add(tcpClient, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
			ReadWIFIChannel readChannel = new ReadWIFIChannel();
			tcpClient.add(di, DataUnit.DIRECT_RECV, DataUnit.DIRECT_UNKNOWN);
			di.add(readChannel, DataUnit.DIRECT_RECV, DataUnit.DIRECT_UNKNOWN);

			m_tcpclient.start();
		}
	}

	/**
	 * Creation happens under lock, so concurrent first calls still build only one channel.
	 */
	public static WIFIChannel getInstance() {
		synchronized (lock) {
			if (m_instance==null) {
				m_instance = new WIFIChannel();
			}
		}
		return m_instance;
	}
	
	public int send(String cmd){
	    // The string is encoded with the platform default charset, and the call returns 0 whatever
	    // happens later.
	    return delayReqQueue(cmd.getBytes());
    }

	private FTRCallback<Integer> mCallback=new FTRCallback<Integer>(){
		@Override
		public Integer process(Object obj,int msgId, int p1, int p2) {
			return 0;
		}
	};

	public int close(){
		// After 1000 ms the close still waits on isDelay, so it is re-posted every 100 ms until
		// the link has connected.
		return delayCloseReq(1000);
	}

	@Override
	public boolean isDelay(byte[] data) {
		// Ignores the data; only the connection flag decides whether to hold items.
		return !isTcpConnect;
	}

	@Override
	public int delayDo(byte[] data) {
		// Returns -1 when there is no Cmd, otherwise whatever Cmd.send returns.
		int ret = -1;
		if(m_DeviceCmd != null){
		    ret = m_DeviceCmd.send(data);
        }
        return ret;
	}

	@Override
	public int delayClose() {
		deinit();
		return 0;
	}
	
	public void seCmdCallback(FTRCallback<Void> callback){
		this.m_cmdCallback=callback;
	}

	private void destroy(){
		if ( m_tcpclient != null ) {
			m_tcpclient.deinit();
			m_tcpclient = null;
		}
	}

	/**
	 * After this, the next getInstance builds a new channel with a new connection.
	 */
	public static void deinit() {
		synchronized (lock) {
			if ( m_instance != null ) {
				m_instance.destroy();
				m_instance = null;
			}
		}
	}

	private class ReadWIFIChannel extends DataUnit {
		@Override
		public int recv(byte [] buffer) {
			Log.i("ReadChannelDU", "recv: buffer");
			String[] params = (new String(buffer)).split("\n");
			int channel = Integer.valueOf(params[0].split("=")[1]);
			AppContext.getInstance().setWifiChannelNO(channel);
			Log.i("ReadChannelDU", "m_wifiChannelNo: " + channel);
			return 0;
		}
	}

}
