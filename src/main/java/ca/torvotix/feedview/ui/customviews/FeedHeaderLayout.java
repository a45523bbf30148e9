/*
 * Header that displays how many feed items are selected. It subscribes to the event bus while
 * attached. On each SelectionState it rewrites its text from a format string resource, passing a
 * fixed word and the selection count.
 */
package ca.torvotix.feedview.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ca.torvotix.common.events.SelectionState;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.customviews.StyledRelativeLayout;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.Subscribe;

public class FeedHeaderLayout extends StyledRelativeLayout {

    /**
     * Found in onFinishInflate; the subscriber reads it without a null check.
     */
    private TextView selectionModeText;

    public FeedHeaderLayout(Context context) {
        super(context);
    }

    public FeedHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override // View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusHelper.registerSafely(this);
    }

    @Override // View
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregisterSafely(this);
    }

    @Override // View
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectionModeText = findViewById(R.id.notification_selection_mode_text);
    }

    @Subscribe
    public void onSelectionStateChange(SelectionState selectionState) {
        // For a count of 2, the format resource receives the arguments ("Select", 2).
        selectionModeText.setText(getContext().getString(R.string.feed_view_filter_format, "Select", selectionState.count));
    }
}
