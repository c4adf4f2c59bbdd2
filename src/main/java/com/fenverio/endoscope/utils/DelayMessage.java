/*
 * Defers work on byte arrays until a subclass's isDelay says it may go ahead, and runs all of it
 * on one background HandlerThread. Callers post a single item with delayReq, a queued item with
 * delayReqQueue, or a close request with delayCloseReq. The handler thread asks isDelay and, while
 * it answers true, re-posts the same message 100 ms later; otherwise it calls delayDo or
 * delayClose. Queued items share m_listData with the posting threads and are taken from its head
 * in order.
 */
package com.fenverio.endoscope.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DelayMessage {
	private HandlerThread myHandlerThread = new HandlerThread("DelayMessage");

	private List<byte[]> m_listData = Collections.synchronizedList(new ArrayList<byte[]>());
	private Handler m_handler;
	private static final int DELAY_MESSAGE=1;
	private static final int DELAY_MESSAGE_WITH_QUEUE=2;
	private static final int DELAY_MESSAGE_CLOSE=3;

	/**
	 * The thread must be started before the Handler is built, because getLooper returns the looper
	 * only for a started thread.
	 */
	public DelayMessage(){
		myHandlerThread.start();
		m_handler=new Handler(myHandlerThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DELAY_MESSAGE:{
					byte[] data=(byte[]) msg.obj;
					// While isDelay keeps answering true, the payload is re-posted every 100 ms
					// with no retry limit.
					if(isDelay(data)){
						Message msgNew = m_handler.obtainMessage(msg.what, msg.obj);
						m_handler.sendMessageDelayed(msgNew, 100);
					}else{
						delayDo(data);
					}
				} break;
				case DELAY_MESSAGE_WITH_QUEUE:{
					// m_listData is filled by callers on other threads and drained here; only this
					// thread removes items, and the list locks each call.
					if(!m_listData.isEmpty()){
						// Only the head is tested, so a held first item also holds every item
						// behind it and order is kept.
						if(isDelay(m_listData.get(0))){
							Message msgNew = m_handler.obtainMessage(msg.what);
							m_handler.sendMessageDelayed(msgNew, 100);
						}else{
							byte[] data=m_listData.remove(0);
							delayDo(data);
							if(!m_listData.isEmpty()){
								try {
									// The sleep blocks the handler thread, so the next queued item
									// runs about 200 ms later: 100 ms here plus the 100 ms delay
									// below.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Message msgNew = m_handler.obtainMessage(msg.what);
								m_handler.sendMessageDelayed(msgNew, 100);
							}
						}
					}
				} break;
				case DELAY_MESSAGE_CLOSE:{
					byte[] data=(byte[]) msg.obj;
					// delayCloseReq attaches no object, so on that path isDelay receives null.
					if(isDelay(data)){
						Message msgNew = m_handler.obtainMessage(msg.what,msg.obj);
						m_handler.sendMessageDelayed(msgNew, 100);
					}else{
						delayClose();
						// Items still waiting in the queue are dropped once the close has run.
						m_listData.clear();
					}
				}	break;
				}
			}
		};
	}
	
	public Looper getLooper(){
		return myHandlerThread.getLooper();
	}

	public abstract boolean isDelay(byte[] data);
	public abstract int delayDo(byte[] data);
	public abstract int delayClose();
  
	public int delayReq(byte[] data){
		m_handler.obtainMessage(DELAY_MESSAGE,data).sendToTarget();
		return 0;
	}

	/**
	 * Each call posts one queue message, and each message handles at most one item, so items are
	 * not skipped even when several messages arrive together.
	 */
	public int delayReqQueue(byte[] data){
		m_listData.add(data);
		m_handler.obtainMessage(DELAY_MESSAGE_WITH_QUEUE).sendToTarget();
		return 0;
	}

	/**
	 * The close goes through the same isDelay check after the given delay, so it can wait longer
	 * than the delay.
	 */
	public int delayCloseReq(long delay) {
		Message msg = m_handler.obtainMessage(DELAY_MESSAGE_CLOSE);
		m_handler.sendMessageDelayed(msg, delay);
		return 0;
	}

}
