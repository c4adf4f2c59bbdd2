/*
 * Base list adapter in which every row can be swiped unless a subclass overrides
 * getSwipEnableByPosition.
 */
package com.fenverio.endoscope.widget.swipemenulistview;

import android.widget.BaseAdapter;

public  abstract class BaseSwipListAdapter extends BaseAdapter {

	public boolean getSwipEnableByPosition(int position){
		return true;
	}
	
}
