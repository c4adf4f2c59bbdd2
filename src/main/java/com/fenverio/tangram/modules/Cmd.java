/*
 * Sends a string down the DataUnit chain as its default-charset bytes.
 */
package com.fenverio.tangram.modules;

import com.fenverio.tangram.base.DataUnit;

public class Cmd extends DataUnit{
	public int send(String buffer){
		return super.send(buffer.getBytes());
	}
}
