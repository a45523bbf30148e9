/*
 * Connects a header view, and the filter title and search field found under the same parent, to a
 * listener. A tap toggles a popup of sort modes; picking a mode updates the title and reports the
 * mode, and every edit of the search field passes on the whole query. The popup is rebuilt on each
 * opening, so its counts come from getSectionSize at that moment. sortMode, set by a pick or by
 * setSortMode, decides the title and which item shows as selected.
 */
package ca.torvotix.email.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.R;

/**
 * The sort header over the email list: a tap on the header (or its filter title) drops down the
 * sort modes All (1), Read (2) and Unread (4) with their counts; the header's search field, when
 * there is one, filters the list as the user types.
 */
class NotificationHeaderView {

    /**
     * Implemented by the list's owner. onSortModeChanged is called after a pick, getSectionSize
     * once per mode each time the menu opens, and applySearchQuery after every edit of the search
     * field.
     */
    interface NotificationHeaderListener {
        void onSortModeChanged(int mode);

        int getSectionSize(int mode);

        void applySearchQuery(String query);
    }

    /**
     * MODES and LABELS are parallel arrays: index i pairs a mode value with its label, for example
     * 4 with the unread label.
     */
    private static final int[] MODES = {1, 2, 4};
    private static final int[] LABELS = {R.string.email_sort_all, R.string.email_sort_read, R.string.email_sort_unread};

    private final View container;
    /**
     * Popup width in pixels; a value of zero or less makes the popup match its parent's width.
     */
    private final int width;
    private final NotificationHeaderListener listener;
    private final TextView titleView;
    private PopupWindow popup;
    private int sortMode = 1;

    NotificationHeaderView(View container, int width, NotificationHeaderListener listener) {
        this.container = container;
        this.width = width;
        this.listener = listener;
        // the header row that holds this sort header and the search field
        View root = (View) container.getParent();
        View title = root.findViewById(R.id.email_filter_title);
        // The title and the search field are both optional. A missing or wrongly typed view is
        // ignored, so updateTitle and the search listener then do nothing.
        titleView = title instanceof TextView ? (TextView) title : null;
        View.OnClickListener toggle = v -> {
            if (isShowing()) dismiss();
            else showMenu();
        };
        container.setOnClickListener(toggle);
        if (titleView != null) titleView.setOnClickListener(toggle);
        View search = root.findViewById(R.id.header_search_view_id);
        if (search instanceof EditText) {
            ((EditText) search).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Passes the full text after each change, including an empty string when the
                    // field is cleared.
                    listener.applySearchQuery(s.toString());
                }
            });
        }
        updateTitle();
    }

    void setHeaderVisible(boolean visible) {
        // Closes any open popup before hiding, so no menu stays open over a hidden header.
        if (!visible) dismiss();
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes only the stored mode and the title; unlike a pick from the menu, it does not notify
     * the listener.
     */
    void setSortMode(int mode) {
        sortMode = mode;
        updateTitle();
    }

    boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    void collapse() {
        dismiss();
    }

    void dismiss() {
        if (popup != null) popup.dismiss();
    }

    private void updateTitle() {
        if (titleView == null) return;
        // A mode that is not in MODES leaves the title text unchanged.
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == sortMode) titleView.setText(LABELS[i]);
        }
    }

    private void showMenu() {
        Context context = container.getContext();
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        // Converts 12dp to pixels, for example 24 px at density 2.0.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < MODES.length; i++) {
            final int mode = MODES[i];
            TextView item = new TextView(context);
            item.setPadding(pad, pad, pad, pad);
            item.setText(context.getString(R.string.email_sort_format, context.getString(LABELS[i]), listener.getSectionSize(mode)));
            item.setSelected(mode == sortMode);
            item.setOnClickListener(v -> {
                // Dismisses the popup first, then stores the mode and updates the title before
                // telling the listener.
                dismiss();
                setSortMode(mode);
                listener.onSortModeChanged(mode);
            });
            menu.addView(item);
        }
        // The popup is focusable (last argument true) and accepts outside touches, so a tap
        // outside closes it. Each opening replaces the previous popup reference.
        popup = new PopupWindow(menu, width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(container);
    }
}
