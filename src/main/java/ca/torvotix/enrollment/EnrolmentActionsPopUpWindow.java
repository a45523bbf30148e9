package ca.torvotix.enrollment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.Style;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;

/**
 * The actions panel of the registration screen: "drop" and, when the config's enableSwapClass is
 * "true", "swap". Each item has the id popup_list_item_id and its label as tag; a tap closes
 * nothing by itself and goes to the delegate, which tells the actions apart by the tag.
 */
public class EnrolmentActionsPopUpWindow extends LinearLayout {

    private View.OnClickListener delegate;

    public EnrolmentActionsPopUpWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public void setDelegate(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    /** Shows the actions, listed afresh from the config. */
    public void open() {
        removeAllViews();
        addItem(getContext().getString(R.string.drop_class_enrollment));
        String swap = ConfigManager.getConfig().get("enableSwapClass");
        if ("true".equalsIgnoreCase(swap)) {
            addItem(getContext().getString(R.string.swap_class_enrollment));
        }
        setVisibility(VISIBLE);
    }

    public void close() {
        setVisibility(GONE);
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    private void addItem(String label) {
        TextView item = new TextView(getContext());
        item.setId(R.id.popup_list_item_id);
        item.setTag(label);
        item.setText(label);
        item.setTextColor(Style.getTextColor(getContext()));
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setOnClickListener(delegate);
        addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
