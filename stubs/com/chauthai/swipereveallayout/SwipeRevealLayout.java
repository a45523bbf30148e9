// Stand-in for the SwipeRevealLayout view of com.chauthai.swipe-reveal-layout (outside code, not
// served by any registry): a row whose front (main) view slides left to reveal the view behind it.
// The first child is the view behind (kept at the right edge), the last child the main view. Only
// what the app and ViewBinderHelper use.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

	/** Told when the row settles open or closed through a drag or open/close. */
	interface StateListener {
		void onStateChanged(SwipeRevealLayout layout, boolean open);
	}

	private final ViewDragHelper dragHelper;
	private final float minFlingVelocity;
	private View mainView;
	private View secondaryView;
	private boolean open;
	private boolean lockDrag;
	private StateListener stateListener;

	public SwipeRevealLayout(Context context) {
		this(context, null);
	}

	/**
	 * The attributes go only to FrameLayout, so the row always slides its main view left to reveal
	 * the first child at the right edge; the library's layout reads its own XML attributes here,
	 * such as the drag edge and mode.
	 */
	public SwipeRevealLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
		minFlingVelocity = 300 * context.getResources().getDisplayMetrics().density;
	}

	void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	boolean isOpened() {
		return open;
	}

	void setLockDrag(boolean lock) {
		lockDrag = lock;
	}

	void open(boolean animate) {
		moveTo(true, animate);
	}

	void close(boolean animate) {
		moveTo(false, animate);
	}

	private void moveTo(boolean toOpen, boolean animate) {
		boolean changed = open != toOpen;
		open = toOpen;
		findViews();
		if (animate && mainView != null && ViewCompat.isLaidOut(this)) {
			dragHelper.smoothSlideViewTo(mainView, targetLeft(), mainView.getTop());
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			requestLayout();
		}
		if (changed && stateListener != null) {
			stateListener.onStateChanged(this, toOpen);
		}
	}

	private void findViews() {
		int count = getChildCount();
		mainView = count > 0 ? getChildAt(count - 1) : null;
		secondaryView = count > 1 ? getChildAt(0) : null;
	}

	private int revealWidth() {
		return secondaryView == null ? 0 : secondaryView.getWidth();
	}

	private int closedLeft() {
		return getPaddingLeft();
	}

	private int targetLeft() {
		return open ? closedLeft() - revealWidth() : closedLeft();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		findViews();
		if (secondaryView != null) {
			secondaryView.offsetLeftAndRight(getWidth() - getPaddingRight() - secondaryView.getRight());
		}
		if (mainView != null) {
			mainView.offsetLeftAndRight(targetLeft() - mainView.getLeft());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		findViews();
		if (lockDrag || secondaryView == null) {
			return super.onInterceptTouchEvent(ev);
		}
		return dragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (lockDrag || secondaryView == null) {
			return super.onTouchEvent(event);
		}
		dragHelper.processTouchEvent(event);
		return true;
	}

	@Override
	public void computeScroll() {
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private class DragCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return !lockDrag && child == mainView && secondaryView != null;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return Math.max(closedLeft() - revealWidth(), Math.min(closedLeft(), left));
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			return child.getTop();
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return revealWidth();
		}

		@Override
		public void onViewReleased(View child, float xvel, float yvel) {
			boolean toOpen;
			if (xvel < -minFlingVelocity) {
				toOpen = true;
			} else if (xvel > minFlingVelocity) {
				toOpen = false;
			} else {
				toOpen = child.getLeft() < closedLeft() - revealWidth() / 2;
			}
			boolean changed = open != toOpen;
			open = toOpen;
			dragHelper.settleCapturedViewAt(targetLeft(), child.getTop());
			ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
			if (changed && stateListener != null) {
				stateListener.onStateChanged(SwipeRevealLayout.this, toOpen);
			}
		}
	}
}
