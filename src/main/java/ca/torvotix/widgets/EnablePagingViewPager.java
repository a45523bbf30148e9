/*
 * Extends ViewPager with a flag that, when false, makes it ignore all touch input.
 */
package ca.torvotix.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class EnablePagingViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public EnablePagingViewPager(Context context) {
		super(context);
	}

	public EnablePagingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When paging is disabled, the short circuit skips the pager's own drag handling, and
		// returning false leaves touches to the child views.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
