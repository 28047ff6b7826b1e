/*
 * Adapter view that builds one child per adapter item and places the children side by side,
 * shifted left by the scroll offset mNextX. A DataSetObserver marks the data stale and requests a
 * layout. onLayout then rebuilds every child, measures each one at its natural width, positions it
 * and recomputes mMaxX. A GestureDetector that sees every touch keeps mNextX within range,
 * requests a new layout and maps a tap to the child under the finger.
 */
package org.syrorel.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays its adapter's items out in one row that scrolls sideways with the finger. A tap on an item
 * goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	/**
	 * Scroll offset of the row in pixels, from 0 to mMaxX, the row's width beyond the view's.
	 */
	public int mNextX = 0;
	/**
	 * Recomputed at each layout, so onScroll clamps against the value from the last layout.
	 */
	public int mMaxX = 0;

	private ListAdapter mAdapter;
	private boolean mDataChanged = true;
	private final GestureDetector mGestures;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The children are rebuilt only in the next onLayout.
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true here makes the detector keep tracking the gesture, so the scroll
				// and tap callbacks fire.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset grows and the
				// items move left. For example, mNextX 150, mMaxX 200 and distanceX 80 give 200.
				mNextX = Math.max(0, Math.min(mMaxX, mNextX + (int) distanceX));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Child i was built from adapter position i, so the index also serves as the
					// position for the id lookup. The child bounds already include the scroll
					// shift.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight())
						return performItemClick(child, i, mAdapter.getItemId(i));
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Detaches from the old adapter so that its changes no longer trigger layouts here.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		// Forces a rebuild of the children for the new adapter.
		mObserver.onChanged();
	}

	/**
	 * No item is ever selected: this returns null and setSelection ignores its argument.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Children are rebuilt from the adapter only when its data changed; a scroll just moves them.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				// A child without layout params gets wrap-content width and match-parent height.
				addViewInLayout(child, -1, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The width is left unconstrained so each child takes its natural width; the height is
			// capped at the view's own.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST));
			child.layout(x - mNextX, 0, x - mNextX + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// For example, three children 120 wide in a 300-wide view give x 360 and mMaxX 60. A row
		// that fits gives 0.
		mMaxX = Math.max(0, x - (right - left));
		// Keeps the offset within range when the row has become shorter.
		mNextX = Math.min(mNextX, mMaxX);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see each event first. The detector then sees it too, whether or not a child
		// handled it, and either one handling it marks the event handled.
		boolean handled = super.dispatchTouchEvent(ev);
		return mGestures.onTouchEvent(ev) || handled;
	}
}
