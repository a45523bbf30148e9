/*
 * Draws one dot per page of the attached pager in a centred row, and redraws on each page change
 * so the highlighted dot follows the current item.
 */
package ca.torvotix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import ca.torvotix.Style;

/**
 * A row of dots under a pager, one per page, the current page's dot in the highlight colour.
 */
public class DefaultPageIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;

	public DefaultPageIndicator(Context context) {
		super(context);
	}

	public DefaultPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Redraws on each page change so the highlight follows the current item; the invalidate
		// below draws the page that is current at attach time.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) BackgroundLayout.dp(getContext(), 16);
		// The view is 16 dp high unless the parent forces another height.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		PagerAdapter adapter = pager == null ? null : pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		// With no pager, no adapter or only one page, nothing is drawn.
		if (count < 2) {
			return;
		}
		float radius = BackgroundLayout.dp(getContext(), 3);
		float gap = radius * 4;
		// x is the centre of the first dot, placed so the row sits mid-view: at density 1 with
		// radius 3 and gap 12, three pages on a 300 px view give centres at 138, 150 and 162.
		float x = (getWidth() - gap * (count - 1)) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == pager.getCurrentItem() ? Style.getHighlightColor(getContext())
					: Style.getInactiveColor(getContext()));
			canvas.drawCircle(x + i * gap, y, radius, paint);
		}
	}
}
