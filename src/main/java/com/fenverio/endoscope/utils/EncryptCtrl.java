/*
 * Holds one TCP link to the connected device on port 8888 and sends it encryption settings as a
 * serialized protobuf EncryptControlMessage of type MSG_TYPE_ENCRYPT_PARAM. The constructor opens
 * the link as soon as the instance is created. It wires a DataInterity unit and the TCPClient to
 * each other before starting the client, and its connect callback does nothing. EncryptParamSet
 * builds the message and sends it three times. printMessage parses received bytes back into the
 * same message type and logs its parameter fields.
 */
package com.fenverio.endoscope.utils;

import android.util.Log;

import com.fenverio.endoscope.AppContext;
import com.fenverio.message.EncryptControlProtos;
import com.fenverio.message.EncryptControlProtos.EncryptControlMessage;
import com.fenverio.message.EncryptControlProtos.EncryptControlMessage.Builder;
import com.fenverio.message.EncryptControlProtos.EncryptControlMessage.EncryptParam;
import com.fenverio.message.EncryptControlProtos.EncryptControlMessage.MsgType;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.tangram.base.DataUnit;
import com.fenverio.tangram.modules.DataInterity;
import com.fenverio.tangram.modules.TCPClient;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;

public class EncryptCtrl {
	private static EncryptCtrl mEncryptCtrl = null;
	private TCPClient tcpClient=null;

	/**
	 * The device address comes from AppContext.connectedIP through StringUtils.getIP.
	 */
	private EncryptCtrl() {
		DataInterity di = new DataInterity();
		String ip = StringUtils.getIP(AppContext.getInstance().connectedIP);
		tcpClient = new TCPClient(ip, 8888, new Runnable() {
			@Override
			public void run() {
			}
		});
		di.add(tcpClient, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
		tcpClient.add(di, DataUnit.DIRECT_RECV, DataUnit.DIRECT_SEND);
		tcpClient.start();
	}

	/**
	 * The first call creates the instance and with it the connection; later calls reuse it.
	 */
	public static EncryptCtrl getInstance() {
		if (mEncryptCtrl == null) {
			mEncryptCtrl = new EncryptCtrl();
		}
		return mEncryptCtrl;
	}

	/**
	 * Builds a new message on every call: the type is set first, then an EncryptParam holding the
	 * port, data mode and output mode strings, and the result is serialized to bytes.
	 */
	private byte[] EncryptParamSetDo(){
		Builder builder = EncryptControlProtos.EncryptControlMessage.newBuilder();
		builder.setType(MsgType.MSG_TYPE_ENCRYPT_PARAM);
		String port = "";
		EncryptParam.Builder encryptParam = EncryptParam.newBuilder();
		encryptParam.setPort(port);
		String outputMode;
		String dataMode;

		if(AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessage.BroadCode.BROAD_CODE_RT){
			dataMode = "";
			outputMode = "";
		}else{
			dataMode = "";
			outputMode = "";
		}
		encryptParam.setDatamode(dataMode);
		encryptParam.setOutputmode(outputMode);
		builder.setEncryptparam(encryptParam);
		EncryptControlMessage msg = builder.build();
		byte[] buf = msg.toByteArray();
		return buf;
	}

	public void EncryptParamSet(){
		// Sends three separate copies, each built anew by EncryptParamSetDo.
		for(int i=0; i<3; i++){
			tcpClient.send(EncryptParamSetDo());
		}
	}

	private void printMessage(byte[] buf){
		// The bytes are turned into a String with the platform default charset, and the parser
		// gets that String's ISO-8859-1 bytes rather than buf itself.
		String str = new String(buf);
		EncryptControlMessage message = null;
		try {
			message = EncryptControlMessage.parseFrom(str.getBytes("iso8859-1"));
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A parse or encoding failure prints a stack trace and leaves message null, so nothing is
		// logged.
		if (message == null) {
			return ;
		}
		EncryptControlMessage.EncryptParam encryptParam = message.getEncryptparam();
		if(encryptParam != null){
			Log.d("leon","getport:" + encryptParam.getPort());
			Log.d("leon","getdatamode:" +encryptParam.getDatamode());
			Log.d("leon","getoutputmode:" +encryptParam.getOutputmode());
		}
	}

}
