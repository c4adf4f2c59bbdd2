/*
 * Sends camera commands as short strings, "gpio:0;" through "gpio:6;", over the Cmd channel that
 * AppContext provides, with one method per action. Each action has an overload that takes a touch
 * event: ACTION_UP sends once, ACTION_MOVE sends only once the event time is at least sendInterval
 * after the gesture's down time, and any other action sends nothing. SEND_INTERVAL is a public
 * default value for that interval.
 */
package com.fenverio.endoscope.utils;

import android.view.MotionEvent;

import com.fenverio.endoscope.AppContext;
import com.fenverio.tangram.modules.Cmd;

/**
 * 相机的控制 
 * 
 */
public class CameraControl {
	/**
	 * Public and mutable; it is not read by this class itself.
	 */
	public static int SEND_INTERVAL = 100;
	private Cmd cmd = null;
	private static CameraControl cameraControl = null;
	
	/**
	 * Fetches the channel here as well, although getInstance replaces it on every call.
	 */
	private CameraControl(){
		cmd = AppContext.getInstance().getGpioCmd();
	}
	
	/**
	 * Not synchronized, so first use should happen on one thread. Each call takes the app
	 * context's current GPIO channel, so the commands follow a reconnect.
	 */
	public static CameraControl getInstance(){
		if (cameraControl == null) {
			cameraControl = new CameraControl();
		}
		cameraControl.cmd = AppContext.getInstance().getGpioCmd();
		return cameraControl;
	}
	
	/**
	 * 发送放大指令
	 */
	public void zoomIn(){
		cmd.send("gpio:0;");
	}
	/**
	 * With down time 1000 and an interval of 100, a move at 1050 sends nothing and a move at 1150
	 * sends. Because the comparison always uses the down time, every later move in the same
	 * gesture sends again.
	 */
	public void zoomIn(MotionEvent motionEvent, int sendInterval){
		long preSendTime = motionEvent.getDownTime();
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (motionEvent.getEventTime() - preSendTime >= sendInterval) {
				zoomIn();
			}
		}else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			zoomIn();
		}
		
	}
	/**
	 * 发送缩小指令
	 */
	public void zoomOut(){
		cmd.send("gpio:1;");
	}
	/**
	 * Same timing rule as zoomIn with a touch event, sending the zoom-out command.
	 */
	public void zoomOut(MotionEvent motionEvent, int sendInterval){
		long preSendTime = motionEvent.getDownTime();
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (motionEvent.getEventTime() - preSendTime >= sendInterval) {
				zoomOut();
			}
		}else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			zoomOut();
		}
		
	}
	/**
	 * 手电筒开关
	 */
	public void flashlight(){
		cmd.send("gpio:2;");
	}
	/**
	 * Same timing rule as zoomIn with a touch event, so lifting the finger always toggles the
	 * light once.
	 */
	public void flashlight(MotionEvent motionEvent, int sendInterval){
		long preSendTime = motionEvent.getDownTime();
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (motionEvent.getEventTime() - preSendTime >= sendInterval) {
				flashlight();
			}
		}else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			flashlight();
		}
		
	}
	/**
	 * 视频录像
	 */
	public void videoRecord(){
		cmd.send("gpio:3;");
	}
	/**
	 * Same timing rule as zoomIn with a touch event, sending the record command.
	 */
	public void videoRecord(MotionEvent motionEvent, int sendInterval){
		long preSendTime = motionEvent.getDownTime();
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (motionEvent.getEventTime() - preSendTime >= sendInterval) {
				videoRecord();
			}
		}else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			videoRecord();
		}
		
	}
	/**
	 * 聚焦
	 */
	public void focus(){
		cmd.send("gpio:4;");
	}
	/**
	 * Same timing rule as zoomIn with a touch event, sending the focus command.
	 */
	public void focus(MotionEvent motionEvent, int sendInterval){
		long preSendTime = motionEvent.getDownTime();
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (motionEvent.getEventTime() - preSendTime >= sendInterval) {
				focus();
			}
		}else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			focus();
		}
		
	}
	/**
	 * 定时器
	 */
	public void timer(){
		cmd.send("gpio:5;");
	}
	/**
	 * Same timing rule as zoomIn with a touch event, sending the timer command.
	 */
	public void timer(MotionEvent motionEvent, int sendInterval){
		long preSendTime = motionEvent.getDownTime();
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (motionEvent.getEventTime() - preSendTime >= sendInterval) {
				timer();
			}
		}else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			timer();
		}
		
	}
	/**
	 * 曝光调节
	 */
	public void exposure(){
		cmd.send("gpio:6;");
	}
	/**
	 * Same timing rule as zoomIn with a touch event, sending the exposure command.
	 */
	public void exposure(MotionEvent motionEvent, int sendInterval){
		long preSendTime = motionEvent.getDownTime();
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (motionEvent.getEventTime() - preSendTime >= sendInterval) {
				exposure();
			}
		}else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			exposure();
		}
		
	}
}
