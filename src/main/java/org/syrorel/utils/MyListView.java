/*
 * A ListView that can force its fast-scroll section index to refresh after the adapter's data
 * changes.
 */
package org.syrorel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class MyListView extends ListView {

	public MyListView(Context context) {
		super(context);
	}
	
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void invalidateSectionIndexer() {
		super.setFastScrollEnabled(false);
		ListAdapter adapter = this.getAdapter();
		BaseAdapter ba;
		// An adapter must be set, and it or the adapter a wrapper holds must be a BaseAdapter, or
		// this line throws.
		if (adapter instanceof WrapperListAdapter) 	ba = (BaseAdapter) ((WrapperListAdapter)adapter).getWrappedAdapter();
		else 	ba = (BaseAdapter) adapter;
		ba.notifyDataSetChanged();
		super.setFastScrollEnabled(true);
		final int width = this.getWidth();
		final int height = this.getHeight();
		super.onSizeChanged(width, height, width, height);
	}	
}
