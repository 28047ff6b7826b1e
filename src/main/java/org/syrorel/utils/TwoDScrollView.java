/*
 * Frame layout that lets its first child take its full natural size and scrolls over it in both
 * directions. Every scroll ends in the clamping scrollTo: View.scrollBy from drags goes through
 * it, and so do the Scroller steps in computeScroll. The offset therefore stays between 0 and the
 * child's overflow. Touches stay with the child until the movement passes the touch slop. After
 * that, onInterceptTouchEvent takes the gesture and onTouchEvent scrolls by the change between
 * moves.
 */
package org.syrorel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds one child larger than itself and scrolls over it both ways: with the finger, once the
 * touch has moved past the touch slop, or to a point with smoothScrollTo.
 */
public class TwoDScrollView extends FrameLayout {
	private final Scroller mScroller;
	private final int mTouchSlop;
	private float mLastX, mLastY;
	private boolean mDragging;

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// Unspecified both ways, so the child is not limited to this view's size. FrameLayout
		// measures through measureChildWithMargins, which is redirected here, so margins are not
		// subtracted.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	/**
	 * How far the child's laid-out width exceeds this view's width; 0 when there is no child or
	 * the child is narrower.
	 */
	private int maxX() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	private int maxY() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(Math.max(0, Math.min(maxX(), x)), Math.max(0, Math.min(maxY(), y)));
	}

	public void smoothScrollTo(int x, int y) {
		x = Math.max(0, Math.min(maxX(), x));
		y = Math.max(0, Math.min(maxY(), y));
		// The Scroller animates from the current offset by the difference to the clamped target,
		// and computeScroll applies each step.
		mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Requests another frame while the animation is still running.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastX = ev.getX();
			mLastY = ev.getY();
			mDragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Once true, this stays true until the next down. For example, with a slop of 8 a move
			// of 10 px sideways starts the drag.
			mDragging |= Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// On the first move after interception, mLastX still holds the down position, so that
			// step also covers the slop distance.
			scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
			mLastX = ev.getX();
			mLastY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Stops a running smoothScrollTo when the finger lands where no child took the down.
			mScroller.forceFinished(true);
			mLastX = ev.getX();
			mLastY = ev.getY();
		}
		// Always true, so this view keeps receiving the rest of the gesture.
		return true;
	}
}
