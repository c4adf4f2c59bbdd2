/*
 * Frames payloads so they can be recovered from a byte stream. send wraps a buffer as start tag,
 * four length bytes lowest first, length tag, payload, end tag, and then passes the frame down the
 * chain. recv feeds each incoming chunk to proc. proc appends the chunk to a buffer kept between
 * calls, resyncs on the start tag, and hands each complete payload to a callback, which recv
 * routes on to the child units. ISO-8859-1 maps each char to one byte and back.
 */
package com.fenverio.tangram.modules;

import com.fenverio.tangram.base.DataUnit;
import com.fenverio.utils.FTRCallback;
import com.fenverio.utils.to;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class DataInterity extends DataUnit {
	
	private static final String STARTTAG = "AAAA";
	private static final String LENTAG   = "GGGG";
	private static final String ENDTAG   = "EEEE";
	
	/**
	 * Holds unparsed input across proc calls, so a frame split over several reads is still found.
	 */
	private StringBuffer m_StringBuffer = new StringBuffer("");

	public void proc(byte[] buffer,final FTRCallback<Integer> callback){
		
		String str;
		try {
			str = new String(buffer,"iso8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		m_StringBuffer.append(str);
			
		int startPos = m_StringBuffer.indexOf(STARTTAG);
		// With no start tag yet, all data stays buffered for the next call.
		if (startPos<0) {
			return;
		}
		// Drops any leading bytes before the first start tag.
		m_StringBuffer.delete(0, startPos);
		startPos = m_StringBuffer.indexOf(STARTTAG);
		
		if (startPos<0) {
			return;
		}
		
		// frame layout: STARTTAG, 4-byte little-endian length, LENTAG, payload, ENDTAG
		while(true){
			startPos = m_StringBuffer.indexOf(STARTTAG);
			if (startPos==-1) {
				return;
			}else{
				m_StringBuffer.delete(0, startPos);
			}
			
			startPos = m_StringBuffer.indexOf(STARTTAG);
			int lenPos   = m_StringBuffer.indexOf(LENTAG,startPos);
			if (lenPos == -1) {
				return;
			}
			
			// A valid header has exactly four length chars between the tags, so the length tag
			// starts 8 chars after the start tag. Otherwise one char is dropped and the search
			// restarts.
			if (lenPos-startPos != STARTTAG.length()+LENTAG.length()) {
				m_StringBuffer.delete(0, 1);
				continue;
			}
			
			String lenStr = m_StringBuffer.substring(startPos+4, lenPos);
			int lenth = 0;
			try {
				lenth = to.toInt(lenStr.getBytes("iso8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// A frame whose end has not arrived yet waits for the next read.
			if (m_StringBuffer.length() < lenPos + LENTAG.length() + lenth + ENDTAG.length()) {
				return;
			}
			int endPos = m_StringBuffer.indexOf(ENDTAG,lenPos);
			// For payload "hi", a frame has startPos 0 and lenPos 8, and the buffer needs at least
			// 8+4+2+4=18 chars. The end tag must then sit at 14. Any other position drops one char
			// to resync.
			if (endPos!= (lenPos + LENTAG.length() + lenth)) {
				m_StringBuffer.delete(0, 1);
				continue;
			}
			
			callback.process(m_StringBuffer.substring(lenPos+LENTAG.length(), endPos), 0, 0, 0);
			
			// Removes the consumed frame, so the loop can parse the next one from the same buffer.
			m_StringBuffer.delete(0, endPos+ENDTAG.length());
		}
	}
	
	@Override
	public int send(byte[] buffer) {
		StringBuffer m_data = new StringBuffer("");
	
		m_data.append(STARTTAG);
		{
			int i = buffer.length;
			for (int j = 0; j < 4; j++) {  
			    int offset = j * 8;  
			    // Takes byte j of the length, lowest byte first, as one char.
			    char item = (char) ((i & (0xff << offset)) >> offset);  
			    m_data.append(item);  
			}
		}
		m_data.append(LENTAG);	
				
		// ISO-8859-1 both ways, as proc decodes: one char a byte, for the length and the payload.
		m_data.append(new String(buffer, StandardCharsets.ISO_8859_1));
		m_data.append(ENDTAG);
		
		return super.send(m_data.substring(0).getBytes(StandardCharsets.ISO_8859_1));
	}
	@Override
	public  int recv(byte[] buffer) {
		proc(buffer,new FTRCallback<Integer>() {

			@Override
			public Integer process(Object object, int what, int param1,
					int parma2) {
				String newbuffer = (String) object;
				
				// Each complete payload goes to the child units as recv input.
				DataInterity.super.recv(newbuffer.getBytes(StandardCharsets.ISO_8859_1));
				
				return null;
			}
		});
		// Always returns 0, whether or not a frame was complete.
		return 0;
	}
	
}
