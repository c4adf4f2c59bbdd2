/*
 * Connects to a TCP server on a background thread and sits at the bottom of a DataUnit chain. send
 * writes straight to the socket, and each chunk read goes to the child units through recv and, if
 * set, to a callback as a string. The constructor starts the read thread, but it waits until
 * start() is called before it connects. After each connect the hello runnable is posted to the
 * handler's looper. When a read fails or hits end of stream, the socket is closed and, if
 * reconnect is on, a new one is opened after 500 ms.
 */
package com.fenverio.tangram.modules;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenverio.endoscope.AppContext;
import com.fenverio.tangram.base.DataUnit;
import com.fenverio.utils.FTRCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class TCPClient extends DataUnit{
	private static final int DEFAULT_BUF_LEN	 = 1024;
	private final String  m_ip;
	private final int     m_port;
	private final int     m_bufflen;
	private volatile Socket m_socket = null;
	private byte[]        m_buffer = null;
	
	private ReadThread    m_readThread = null;
	private volatile boolean m_exitReadThread;
	private volatile boolean isStart;
	/**
	 * Set only after a connect succeeds; write waits on it.
	 */
	private volatile boolean isSocketReady;
	private volatile boolean isReconnect ;
	FTRCallback<Integer> mCallback;
	private Runnable m_SayHello;
	private Handler m_handler;
	
	public  void start(){
		isStart = true;
	}
	
	public TCPClient(String ip, int port,Runnable hello) {
		// Uses the app's main looper, so the hello runnable runs on the main thread.
		this(AppContext.getInstance().getMainLooper(),ip,port,DEFAULT_BUF_LEN,hello);
		
	}
	
	public TCPClient(Looper looper,String ip, int port,Runnable hello) {
		this(looper,ip,port,DEFAULT_BUF_LEN,hello);
	}
	
	public TCPClient(Looper looper,String ip, int port,int buffLen,Runnable hello) {
		isReconnect = true;
		m_ip      = ip;
		m_port    = port;
		m_bufflen = buffLen;
		m_SayHello = hello;
		m_handler = new Handler(looper);
		if (m_readThread == null) {
			m_readThread = new ReadThread();
			m_readThread.start();
		}
	}
	
	/**
	 * Order matters. The exit flag is set first, then the socket is closed, so a read blocked in
	 * the thread fails, returns -1 and ends the loop. The thread is then given up to one second to
	 * finish.
	 */
	public int deinit(){
		try {
			if (m_socket != null) {				
				m_socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (m_readThread != null) {
			m_readThread.exit();
		}	
		
		if (m_socket != null) {
			try {
				m_socket.shutdownInput();
				m_socket.shutdownOutput();
				m_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		if (m_readThread != null) {
			try {
				m_readThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;
	} 
	/**
	 * Waits, polling every 100 ms, with no time limit if no connect ever succeeds.
	 */
	public int write(byte[] buffer){
		// blocks until the read thread has connected the socket
		while (!isSocketReady) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace(); 
			}
		}
		try {
			OutputStream output = m_socket.getOutputStream();
			
			output.write(buffer);
			
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	public int read(byte[] buffer){
		
		int readLen = -1;
		try {
			// A socket whose connect failed reports not connected, so -1 is returned and the read
			// thread takes its retry path.
			if (!m_socket.isConnected()) {
				return -1;
			}			
			InputStream input = m_socket.getInputStream();			
			// Blocks until data arrives; returns -1 at end of stream.
			readLen = input.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return readLen;
	}
	
	@Override
	public int send(byte[] buffer) {
		return write(buffer);
	}
	
	@Override
	public int recv(byte[] buffer) {
		return super.recv(buffer);
	}
	
	private class ReadThread extends Thread{
		public void exit(){
			m_exitReadThread = true;
		}
		
		private void newSocket(){
			try {
				// Each attempt uses a fresh socket, with a 3000 ms connect timeout.
				m_socket = new Socket();
				InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(m_ip), m_port);
				m_socket.setTcpNoDelay(true);
				m_socket.setReuseAddress(true);
				m_socket.connect(address,3000);
			} catch (IOException e) {
				Log.e("TCPClient", "connect " + m_ip + ":" + m_port + "timeout");
				return;
			}
			
			// Releases writers waiting in write, and is set before hello is posted, so a hello
			// that calls write does not wait.
			isSocketReady = true;   
			
			try{
				if (m_SayHello != null) {
					m_handler.post(m_SayHello);
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			  
		}
		
		@Override
		public void run() { 
			// Waits for start() or deinit, checking every 100 ms.
			while (!isStart && !m_exitReadThread) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// deinit before start: the thread ends without connecting
			if (m_exitReadThread) {
				return;
			}
			m_exitReadThread = false;
			newSocket();
			
			while (!m_exitReadThread) {				
				// The read buffer is allocated once and reused for every read.
				if (m_buffer == null) {
					m_buffer = new byte[m_bufflen];
				}
				int len = TCPClient.this.read(m_buffer); 
				//长连接读取
				if (len>0) {
					// Copies just the bytes read, so children get a buffer of exact length.
					TCPClient.this.recv(Arrays.copyOf(m_buffer, len));
					
					if (mCallback != null) {
						// Decoded with the default charset straight from the raw read, not through
						// the child units.
						String str = new String(m_buffer,0,len);
						mCallback.process(str,0 , 0, 0);
					}
					
				} else if(len < 0){
					// connection lost: tear down the socket and reconnect if allowed
					isSocketReady = false;
					
					if (m_socket.isConnected()) {
						try {
							m_socket.shutdownInput();					
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						try {
							m_socket.shutdownOutput();					
						} catch (IOException e) {
							e.printStackTrace();
						}		
					}
					
					try {
						if (!m_socket.isClosed()) {
							m_socket.close();
						}
											
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						// A reconnect pauses 500 ms first; with reconnect off, a lost link ends
						// the thread.
						if (!m_exitReadThread && isReconnect) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							newSocket();
						} else {
							// no reconnect: the link stays down, so the read loop ends
							m_exitReadThread = true;
						}
					}						
				}
			}
			
			// Once the thread ends, any later write waits again.
			isSocketReady = false;
		}
	}
	
	/**
	 * The callback runs on the read thread.
	 */
	public void setCallback(FTRCallback<Integer> callback){
		mCallback = callback;
	}
	
	public void setReConnect(boolean val){
		isReconnect = val;
	}

}
