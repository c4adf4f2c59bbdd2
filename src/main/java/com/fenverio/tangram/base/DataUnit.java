/*
 * Links data units into a tree. Each child is added with a receive and a send direction code, and
 * send or recv hands the same buffer to the children in the order they were added. On an outgoing
 * buffer the send code picks whether a child gets send or recv, and on an incoming buffer the recv
 * code does. A child with DIRECT_UNKNOWN or any other code is skipped. The children's results are
 * ORed together, so any nonzero child result makes the total nonzero.
 */
package com.fenverio.tangram.base;

import java.util.ArrayList;

public abstract class DataUnit{
	public static final int DIRECT_SEND    = 1;
	public static final int DIRECT_RECV    = 2;
	public static final int DIRECT_UNKNOWN = 3;
	
	private ArrayList<DataUnit> m_list = new ArrayList<DataUnit>();
	private ArrayList<Integer> m_recvDirector = new ArrayList<>();
	private ArrayList<Integer> m_sendDirector = new ArrayList<>();
	
	/**
	 * The three lists stay index-aligned: position i in each belongs to the same child.
	 */
	public int add(DataUnit du, int recvDir, int sendDir) {
		m_list.add(du);
		
		m_recvDirector.add(recvDir);
		m_sendDirector.add(sendDir);
		
		return 0;
	}
	public int send(byte[] buffer) {
		if (m_list == null)
		{
			return -1;
		}
		
		int ret = 0;
		for(DataUnit du:m_list){
			// The child's direction code is looked up through its list position.
			int index = m_list.indexOf(du);
			int sd = m_sendDirector.get(index);
			if (sd == DIRECT_RECV) {
				ret |= du.recv(buffer);  
			} else if (sd == DIRECT_SEND) {
				ret |= du.send(buffer);
			}
		}
		
		return ret;
	}
	public int recv(byte[] buffer) {
		if (m_list == null)
		{
			return -1;
		}
		
		int ret = 0;
		for(DataUnit du:m_list){
			int index = m_list.indexOf(du);
		
			int rd = m_recvDirector.get(index);
			if (rd == DIRECT_RECV) {
				ret |= du.recv(buffer);				
			} else if(rd == DIRECT_SEND){
				ret |= du.send(buffer);
			}
		}
		
		return ret;
	}
}
