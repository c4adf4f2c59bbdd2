/*
 * Controls a camera board over TCP by building CameraBroadMessage protobuf messages for GPIO
 * writes and reads, the Wi-Fi channel and device init, and by reacting to messages the board sends
 * back. A single lock-guarded instance is set up through create, which stores the address, opens a
 * client on port 8877 and queues a GPIO14 read; the static deinit tears it down. GpioSet and
 * WifiChannelSet call tcpClient.send directly, while queued requests go through the DelayMessage
 * base, whose isDelay override reports a delay until the connect runnable has fired. Incoming
 * messages are parsed in mCallback and either bring this app to the front or are passed on to the
 * registered CameraBroadCtrlCallback.
 */
package com.fenverio.endoscope.utils;

import android.content.Intent;
import android.util.Log;

import com.fenverio.endoscope.AppContext;
import com.fenverio.message.CameraBroadMessageProtos;
import com.fenverio.tangram.base.DataUnit;
import com.fenverio.tangram.modules.DataInterity;
import com.fenverio.tangram.modules.TCPClient;
import com.fenverio.utils.FTRCallback;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

public class CameraBroadCtrl extends DelayMessage {
	public static final int MSG_CAMERABROADCTRL_TAKEPHOTOS = 1;
	public static final int MSG_CAMERABROADCTRL_START_APP = 2;
	/**
	 * Guards the singleton reference in create, isCreate, getInstance and deinit.
	 */
	private static Object lock = new Object();
	private static CameraBroadCtrl mCameraBroadCtrl = null;
	// define gpio name
	private static final int GPIO17_INDEX = 0;
	private static final int GPIO18_INDEX = 1;
	private static final int GPIO19_INDEX = 2;
	private static final int GPIO20_INDEX = 3;
	private static final int GPIO21_INDEX = 4;
	// define gpio direct
	private static final int GPIO_DIRECT_IN = 0;
	private static final int GPIO_DIRECT_OUT = 1;
	// define camera birght levels
	public static final int CAMERA_BRIGHT_LEVELES = 6;
	private static final int CAMERA_BRIGHT_LEVELE_1 = 1;
	private static final int CAMERA_BRIGHT_LEVELE_2 = 2;
	private static final int CAMERA_BRIGHT_LEVELE_3 = 3;
	private static final int CAMERA_BRIGHT_LEVELE_4 = 4;
	private static final int CAMERA_BRIGHT_LEVELE_5 = 5;
	private static final int CAMERA_BRIGHT_LEVELE_6 = 6;

	private TCPClient tcpClient = null;
	/**
	 * Set only by the TCP connect runnable; isDelay reports true until then.
	 */
	private boolean isTcpConnect = false;
	private String m_deviceIP;
	/**
	 * Receives MSG_CAMERABROADCTRL_TAKEPHOTOS with the read GPIO value; may be null, in which case
	 * those messages are dropped.
	 */
	private CameraBroadCtrlCallback mCameraBroadCtrlCallback;
	
	private CameraBroadCtrl() {
	}

	/**
	 * Reuses an existing instance, but init does nothing once a client exists, so a new ip only
	 * takes effect after deinit.
	 */
	public static void create(String ip) { 
		synchronized (lock) {
			if (mCameraBroadCtrl == null) {
				mCameraBroadCtrl = new CameraBroadCtrl();
			}
			
			mCameraBroadCtrl.setDeviceIP(ip);
			mCameraBroadCtrl.init();
			// Queues the GPIO14 read through the delay queue rather than sending it at once.
			mCameraBroadCtrl.TakePhotoNotifyStart();
		}
	}
	
	public void setDeviceIP(String ip) {
		m_deviceIP = ip;
	}

	/**
	 * Builds the client only once; after destroy it is null again and a later call would rebuild
	 * it.
	 */
	public void init() {
		if (tcpClient == null) {
			DataInterity di = new DataInterity();
			// With no address set, falls back to the address AppContext last recorded as
			// connected.
			if (m_deviceIP == null) {
				m_deviceIP = AppContext.getInstance().connectedIP;
			}
			String ip = StringUtils.getIP(m_deviceIP);
			
			// The client runs on the looper from the DelayMessage base, and its connect runnable
			// is what clears isDelay.
			tcpClient = new TCPClient(getLooper(), ip, 8877, new Runnable() {
				public void run() {
					isTcpConnect = true;
				}
			});
			// The client and the DataInterity unit are registered with each other in both
			// directions before start() is called.
			di.add(tcpClient, DataUnit.DIRECT_UNKNOWN, DataUnit.DIRECT_SEND);
			tcpClient.add(di, DataUnit.DIRECT_RECV, DataUnit.DIRECT_SEND);
	
			tcpClient.setCallback(mCallback);
			tcpClient.start();
		}
	}

	/**
	 * Lets callers check for an instance without creating one, unlike getInstance.
	 */
	public static boolean isCreate() {
		synchronized (lock) {
			return mCameraBroadCtrl != null;
		}
	}

	public static CameraBroadCtrl getInstance() {
		synchronized (lock) {
			if (mCameraBroadCtrl == null) {
				mCameraBroadCtrl = new CameraBroadCtrl();
			}
			return mCameraBroadCtrl;
		}
	}

	/**
	 * CameraBroad的控制消息
	 */
	public interface CameraBroadCtrlCallback {
			
		/**
		 * Called with the message code and two data values; the return value is ignored here.
		 */
		public int process(int msg , int data1, int data2);
	}
	
	/**
	 * 组装 GPIO设置请求的消息到字节数组
	 * 
	 * @param 
	 *            GpioName
	 * @param value
	 * @return 字节数组
	 */
	private byte[] GpioSetDo(String GpioName, int value) {

		// Builds a one-entry GPIO setup message for a single named pin.
		CameraBroadMessageProtos.CameraBroadMessage.Builder builder = CameraBroadMessageProtos.CameraBroadMessage
				.newBuilder();

		builder.setType(CameraBroadMessageProtos.CameraBroadMessage.MsgType.MSG_TYPE_SETUP_GPIOPARAM);

		CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl.Builder gpioCtrlBuilder = CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl
				.newBuilder();

		{

			CameraBroadMessageProtos.CameraBroadMessage.GPIOParam.Builder gpioParamBuilder = CameraBroadMessageProtos.CameraBroadMessage.GPIOParam
					.newBuilder();

			gpioParamBuilder.setName(GpioName);
			// The pin is always driven as an output, and its default value is GPIO_DIRECT_IN, that
			// is 0.
			gpioParamBuilder.setDirect(GPIO_DIRECT_OUT);
			gpioParamBuilder.setDefvalue(GPIO_DIRECT_IN);
			gpioParamBuilder.setVal(value);

			gpioCtrlBuilder.addParam(gpioParamBuilder);

		}

		builder.setGpioctrl(gpioCtrlBuilder);

		// 构建消息
		CameraBroadMessageProtos.CameraBroadMessage msg = builder.build();

		byte[] buf = msg.toByteArray();

		return buf;
	}

	/**
	 * Sends immediately, so init must have run and destroy must not have, or tcpClient is null.
	 */
	public void GpioSet(String GpioName, int value) {

		tcpClient.send(GpioSetDo(GpioName, value));
	}
	
	/**
	 * The year comes from the current calendar, while the other fields are random: month 1 to 11,
	 * day 1 to 28, hour 1 to 23, minute and second 1 to 59.
	 */
	private byte[] DeviceInitBuf() {

		Calendar c = Calendar.getInstance();
		
		CameraBroadMessageProtos.CameraBroadMessage.Builder builder = CameraBroadMessageProtos.CameraBroadMessage
				.newBuilder();

		builder.setType(CameraBroadMessageProtos.CameraBroadMessage.MsgType.MSG_TYPE_DEVICE_INIT);

		CameraBroadMessageProtos.CameraBroadMessage.DataTime.Builder dataTimeBuilder = CameraBroadMessageProtos.CameraBroadMessage.DataTime
				.newBuilder();

		Random rand = new Random();
		dataTimeBuilder.setYear(c.get(Calendar.YEAR));
		dataTimeBuilder.setMonth((rand.nextInt(11) + 1));
		dataTimeBuilder.setDay((rand.nextInt(28) + 1));
		dataTimeBuilder.setHour((rand.nextInt(23) + 1));
		dataTimeBuilder.setMinute((rand.nextInt(59) + 1));
		dataTimeBuilder.setSecond((rand.nextInt(59) + 1));
		
		builder.setDatatime(dataTimeBuilder.build());
		
		Log.e("rand magic", "------------->> " + dataTimeBuilder.build().toString());
				
		// 构建消息
		CameraBroadMessageProtos.CameraBroadMessage msg = builder.build();

		byte[] buf = msg.toByteArray();

		return buf;
	}
	
	/**
	 * 组装 GPIO设置请求的消息到字节数组
	 * 
	 * @param 
	 *            GpioName
	 * @param value
	 * @return 字节数组
	 */
	private byte[] GpioSetDo(String[] GpioName, int value[], int direct[]) {

		// The three arrays are read in parallel by index, so value and direct must be at least as
		// long as GpioName; an empty name array yields a message with no parameters.
		int GpioNum = GpioName.length;
		CameraBroadMessageProtos.CameraBroadMessage.Builder builder = CameraBroadMessageProtos.CameraBroadMessage
				.newBuilder();

		builder.setType(CameraBroadMessageProtos.CameraBroadMessage.MsgType.MSG_TYPE_SETUP_GPIOPARAM);

		CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl.Builder gpioCtrlBuilder = CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl
				.newBuilder();

		for (int i = 0; i < GpioNum; i++) {

			CameraBroadMessageProtos.CameraBroadMessage.GPIOParam.Builder gpioParamBuilder = CameraBroadMessageProtos.CameraBroadMessage.GPIOParam
					.newBuilder();

			gpioParamBuilder.setName(GpioName[i]);
			gpioParamBuilder.setDirect(direct[i]);
			gpioParamBuilder.setDefvalue(GPIO_DIRECT_IN);
			gpioParamBuilder.setVal(value[i]);

			gpioCtrlBuilder.addParam(gpioParamBuilder);

		}

		builder.setGpioctrl(gpioCtrlBuilder);

		// 构建消息
		CameraBroadMessageProtos.CameraBroadMessage msg = builder.build();

		byte[] buf = msg.toByteArray();

		return buf;
	}
	
	/**
	 * Queues the init message, then calls delayCloseReq(1000); delayClose, the override below,
	 * deinitializes the whole singleton.
	 */
	public void DeviceInit() {
		byte[] buf = DeviceInitBuf();
		
		delayReqQueue(buf);
		delayCloseReq(1000);
	}
	
	/**
	 * Sends immediately, with the same precondition on tcpClient as the single-pin GpioSet.
	 */
	public void GpioSet(String []GpioName, int value[], int direct[]) {

		tcpClient.send(GpioSetDo(GpioName, value, direct));
	}

	/**
	 * 组装 GPIO读取请求的消息到字节数组
	 * 
	 * @param GpioName
	 *            Gpio名称
	 * @return 字节数组
	 */
	private byte[] GpioGetDo(String GpioName) {

		// Builds a read request for exactly one pin, sent as an input with zero default and value.
		int GpioNum = 1;

		CameraBroadMessageProtos.CameraBroadMessage.Builder builder = CameraBroadMessageProtos.CameraBroadMessage
				.newBuilder();

		builder.setType(CameraBroadMessageProtos.CameraBroadMessage.MsgType.MSG_TYPE_READ_GPIO_PARAM);

		CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl.Builder gpioCtrlBuilder = CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl
				.newBuilder();

		for (int i = 0; i < GpioNum; i++) {

			CameraBroadMessageProtos.CameraBroadMessage.GPIOParam.Builder gpioParamBuilder = CameraBroadMessageProtos.CameraBroadMessage.GPIOParam
					.newBuilder();

			gpioParamBuilder.setName(GpioName);
			gpioParamBuilder.setDirect(GPIO_DIRECT_IN);
			gpioParamBuilder.setDefvalue(0);
			gpioParamBuilder.setVal(0);

			gpioCtrlBuilder.addParam(gpioParamBuilder);

		}

		builder.setGpioctrl(gpioCtrlBuilder);

		// 构建消息
		CameraBroadMessageProtos.CameraBroadMessage msg = builder.build();

		byte[] buf = msg.toByteArray();

		return buf;
	}
	
	/**
	 * Sends the given bytes over tcpClient and returns its result, or -1 when destroy has already
	 * cleared the client.
	 */
	@Override
	public int delayDo(byte[] data) {
		int ret = -1;
		
		if (tcpClient != null) {
			ret = tcpClient.send(data);
			Log.e("CameraBroadCtrl", "ret===" + ret + " data length=" + data.length);
		} else {
			Log.e("CameraBroadCtrl", "tcp already close");
		}

		
		return ret;
	}
	
	/**
	 * Drops the static instance as well as the connection, so the next getInstance yields a fresh
	 * object with no client.
	 */
	@Override
	public int delayClose() {
		Log.e("CameraBroadCtrl", "delayClose");
		deinit();
		
		return 0;
	}
	
	/**
	 * The data is not inspected; only the connection flag decides.
	 */
	@Override
	public boolean isDelay(byte[] data) {
		return !isTcpConnect;
	}
	
	/**
	 * Returns whatever delayReqQueue returns for the GPIO14 read request.
	 */
	public int TakePhotoNotifyStart() {
		byte[] gpioInputReq = GpioGetDo("GPIO14");

		return delayReqQueue(gpioInputReq);
	}

	/**
	 * Handles each message the client receives; what, param1 and param2 are ignored, and every
	 * path returns 0.
	 */
	private FTRCallback<Integer> mCallback = new FTRCallback<Integer>() {

		public Integer process(Object object, int what, int param1, int param2) {

			String data = (String) object;
			CameraBroadMessageProtos.CameraBroadMessage broadMsg = null;
			
			try {
				// ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so the
				// parsed bytes are the char codes of the received string; a parse failure leaves
				// broadMsg null and the message is ignored.
				broadMsg = CameraBroadMessageProtos.CameraBroadMessage.parseFrom(data.getBytes("iso8859-1"));

			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(broadMsg != null ) {
				CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl gpioCtrl = broadMsg.getGpioctrl();				
				if(gpioCtrl != null) {
					// Only the first GPIO parameter of the message is examined.
					CameraBroadMessageProtos.CameraBroadMessage.GPIOParam gpioParam = gpioCtrl.getParam(0);
					if(gpioParam != null) {
						int Gio14Val = gpioParam.getVal();
						String Gio14Name = gpioParam.getName();

						// A name starting with "startapp" is a request to surface this app, and it
						// never reaches the photo callback.
						if(Gio14Name != null && Gio14Name.startsWith("startapp")) {
							String curpackage = AppManager.getFrontAppPackage(AppContext.getInstance());
							String mypackge = AppContext.getInstance().getPackageName();
							
							// Launches this app's launch intent only when the foreground package
							// is known, that is non-empty, and belongs to another app.
							if (!curpackage.equals("") && !curpackage.equals(mypackge)) {
								
								Intent intent = AppContext.getInstance().getPackageManager().getLaunchIntentForPackage(mypackge);
								AppContext.getInstance().startActivity(intent);
							}
							
							return 0;
						}
										
						// Any other name forwards the pin value, for example 1 from GPIO14, as a
						// take-photo notification.
						if (mCameraBroadCtrlCallback != null) {
							mCameraBroadCtrlCallback.process(MSG_CAMERABROADCTRL_TAKEPHOTOS, Gio14Val, 0);
						}
					}
				}
			}
			
			return 0;
		}
	};

	/**
	 * Sends immediately with no range check on ChannelNo; tcpClient must exist.
	 */
	public void WifiChannelSet(int ChannelNo) {

		tcpClient.send(WifiChannelSetDo(ChannelNo));
	}

	private byte[] WifiChannelSetDo(int ChannelNo) {

		CameraBroadMessageProtos.CameraBroadMessage.Builder builder = CameraBroadMessageProtos.CameraBroadMessage
				.newBuilder();

		builder.setType(CameraBroadMessageProtos.CameraBroadMessage.MsgType.MSG_TYPE_WIFI_CHANNEL);

		builder.setWifichannel(ChannelNo);

		// 构建消息
		CameraBroadMessageProtos.CameraBroadMessage msg = builder.build();

		byte[] buf = msg.toByteArray();

		return buf;
	}

	/**
	 * 设置消息回调
	 * 
	 * @param cameraBroadCtrlCallback
	 */
	public void setMsgCallback(CameraBroadCtrlCallback cameraBroadCtrlCallback) {

		mCameraBroadCtrlCallback = cameraBroadCtrlCallback;
	}

	/**
	 * Tears down and clears the client so that delayDo logs instead of sending.
	 */
	private void destroy() {
		if (tcpClient != null) {
			Log.e("CameraBroadCtrl", "destroy");
			tcpClient.deinit();
			tcpClient = null;
		}
	}

	/**
	 * Static so it can run from delayClose or from outside, and a second call finds no instance
	 * and does nothing.
	 */
	public static void deinit() {
		synchronized (lock) {
			if (mCameraBroadCtrl != null) {
				mCameraBroadCtrl.destroy();
				mCameraBroadCtrl = null;
			}
		}
	}

	/**
	 * Takes a zero-based index; the increment maps 0 to 5 onto levels 1 to 6.
	 */
	public void setBright(int brightIndex) {
		brightIndex++;

		String[] name = { "GPIO17", "GPIO18", "GPIO19", "GPIO20", "GPIO21" };
		int[] value = { CAMERA_BRIGHT_LEVELE_1, CAMERA_BRIGHT_LEVELE_1, CAMERA_BRIGHT_LEVELE_1,
				CAMERA_BRIGHT_LEVELE_1, CAMERA_BRIGHT_LEVELE_1 };
		int[] direct = { GPIO_DIRECT_OUT, GPIO_DIRECT_OUT, GPIO_DIRECT_OUT, GPIO_DIRECT_OUT, GPIO_DIRECT_OUT };

		// Every pin starts at 1 and each level clears at most one pin: level 1 clears none, level
		// 2 clears GPIO21 and level 6 clears GPIO17. setBright(2) becomes level 3 and drives
		// GPIO20 low. Indexes outside 0 to 5 match no case and send all pins high, the same as
		// level 1.
		switch (brightIndex) {
		case CAMERA_BRIGHT_LEVELE_1:
		{
			break;
		}
		case CAMERA_BRIGHT_LEVELE_2:
		{
			value[4] = 0;

			break;
		}
		case CAMERA_BRIGHT_LEVELE_3:
		{
			value[3] = 0;

			break;
		}
		case CAMERA_BRIGHT_LEVELE_4:
		{
			value[2] = 0;

			break;
		}
		case CAMERA_BRIGHT_LEVELE_5:
		{
			value[1] = 0;

			break;
		}
		case CAMERA_BRIGHT_LEVELE_6:
		{
			value[0] = 0;

			break;
		}
		}

		// Sends through the singleton rather than through this object.
		getInstance().GpioSet(name, value, direct);
	}
}
