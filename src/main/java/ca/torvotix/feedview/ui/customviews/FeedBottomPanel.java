/*
 * Bottom action bar for a feed's selection mode, offering a mark-read/unread control and a delete
 * control, each made of a text and an image. It listens on the event bus only while attached to a
 * window. Each SelectionState it receives recolours, enables and relabels both controls. Clicks
 * then turn the current label into a MarkReadEvent or MarkUnreadEvent, or post a DeleteEvent.
 * Because the click handler reads the label that the last selection state wrote, the two methods
 * depend on each other's state.
 */
package ca.torvotix.feedview.ui.customviews;

import android.content.Context;
import android.graphics.PorterDuffColorFilter;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.common.events.DeleteEvent;
import ca.torvotix.common.events.MarkReadEvent;
import ca.torvotix.common.events.MarkUnreadEvent;
import ca.torvotix.common.events.SelectionState;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FeedBottomPanel extends ConstraintLayout implements View.OnClickListener {

    /**
     * View references are assigned in onFinishInflate; the click and selection handlers use them
     * without null checks, so they rely on inflation having finished.
     */
    private TextView markReadText;
    private TextView deleteText;
    private ImageView markReadImage;
    private ImageView deleteImage;

    /**
     * The three colours are resolved once at inflation: the theme colour, a grey for disabled
     * controls, and a warning colour used only by the delete control.
     */
    private int selectedColor;
    private int inactiveColor;
    private int warningColor;

    public FeedBottomPanel(Context context) {
        super(context);
    }

    public FeedBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedBottomPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering on detach limits selection events to the time the
        // panel is on screen.
        EventBusHelper.registerSafely(this);
    }

    @Override // OnClickListener
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mark_read:
            case R.id.read_image:
                // Clicks on either the text or the image are gated on the text's enabled flag,
                // because only the text is ever disabled; the image merely turns grey.
                if(!markReadText.isEnabled())
                    return;

                // Compares the visible label with the mark-read string to pick the event. For
                // example, after an all-read selection the label reads mark-unread, so a click
                // posts MarkUnreadEvent. Before any selection state arrives, the label is whatever
                // the layout set.
                if(markReadText.getText().equals(getContext().getResources().getText(R.string.feed_filter_view_mark_read)))
                    EventBus.getDefault().post(new MarkReadEvent());
                else
                    EventBus.getDefault().post(new MarkUnreadEvent());
                break;
            case R.id.delete:
            case R.id.delete_image:
                EventBus.getDefault().post(new DeleteEvent());
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregisterSafely(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        markReadText = findViewById(R.id.mark_read);
        markReadImage = findViewById(R.id.read_image);
        deleteText = findViewById(R.id.delete);
        deleteImage = findViewById(R.id.delete_image);

        selectedColor = ThemeTintUtils.getThemeColor(getContext());
        inactiveColor = ContextCompat.getColor(getContext(), R.color.module_management_default_label_color);
        warningColor = ContextCompat.getColor(getContext(), R.color.warning_color);

        deleteText.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        markReadText.setOnClickListener(this);
        markReadImage.setOnClickListener(this);
    }

    /**
     * The branches are checked in order, so allRead takes precedence over hasSelection. The delete
     * control is then set on its own from count, independent of which branch ran.
     */
    @Subscribe
    public void onSelectionStateChange(SelectionState selectionState) {
        // All selected items are read, so the control offers mark-unread in the theme colour.
        if (selectionState.allRead) {
            ThemeTintUtils.tintImageWithTheme(markReadImage);
            markReadText.setTextColor(selectedColor);
            markReadText.setEnabled(true);
            markReadText.setText(R.string.feed_filter_view_mark_unread);
            markReadImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_unread_selected));
            markReadText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_unread_selected));
            deleteText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
            deleteImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
        } else if (!selectionState.hasSelection) {
            markReadImage.setColorFilter(new PorterDuffColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_ATOP));
            markReadText.setEnabled(false);
            markReadText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read));
            markReadImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read));
            deleteText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_delete));
            deleteImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_delete));
            markReadText.setTextColor(inactiveColor);
        } else {
            ThemeTintUtils.tintImageWithTheme(markReadImage);
            markReadText.setTextColor(selectedColor);
            markReadText.setEnabled(true);
            markReadText.setText(R.string.feed_filter_view_mark_read);
            markReadImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read_selected));
            markReadText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read_selected));
            deleteText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
            deleteImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
        }

        // For example, a count of 0 or below greys and disables delete, while a count of 3 shows
        // it enabled in the warning colour.
        if(selectionState.count <= 0) {
            deleteImage.setColorFilter(new PorterDuffColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_ATOP));
            deleteText.setEnabled(false);
            deleteText.setTextColor(inactiveColor);
        } else {
            deleteImage.setColorFilter(new PorterDuffColorFilter(warningColor, android.graphics.PorterDuff.Mode.SRC_ATOP));
            deleteText.setEnabled(true);
            deleteText.setTextColor(warningColor);
        }
    }
}
