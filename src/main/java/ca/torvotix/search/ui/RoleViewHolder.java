/*
 * Binds one role row: a radio button tinted with the row colour and a label that turns bold when
 * checked. Each change of check state writes back to the bound RoleItem and posts a SelectionEvent
 * carrying that item on the default event bus, where the presenter receives it. A tap on the row
 * checks the radio button, which goes through the same path.
 */
package ca.torvotix.search.ui;

import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.search.roles.RoleItem;

import org.greenrobot.eventbus.EventBus;

/**
 * referencing the radio button and the text
 */
public class RoleViewHolder extends ListItemViewHolder<RoleItem> {

    public static class SelectionEvent {
        public RoleItem item;
    }

    private AppCompatRadioButton radioButton;
    private final TextView description;
    private RoleItem item;
    private CompoundButton.OnCheckedChangeListener checkedListener = (buttonView, isChecked) -> {
        item.checked = isChecked;

        // Posted when a row is unchecked too, since the listener fires for both states.
        EventBus.getDefault().post(new SelectionEvent() {{
            item = RoleViewHolder.this.item;
        }});
    };

    public RoleViewHolder(View view) {
        super(view);

        radioButton = view.findViewById(R.id.radioButton);
        description = view.findViewById(R.id.description);
    }

    @Override
    public void bind(RoleItem md) {
        itemView.setOnClickListener(v -> radioButton.setChecked(true));
        item = md;

        ThemeTintUtils.tintRadioButton(radioButton, md.color, md.color);

        // The initial state is set before this bind attaches its listener.
        radioButton.setChecked(md.checked);
        radioButton.setOnCheckedChangeListener(checkedListener);

        applyBoldness(md);

        description.setText(md.label);
    }

    /**
     * apply bold styling if the radiobutton is selected
     */
    private void applyBoldness(RoleItem md) {
        description.setTypeface(null, md.checked ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public void releaseResources() {
        // Detaching the listener stops a recycled row from posting events for its old item.
        radioButton.setOnCheckedChangeListener(null);
        description.setTypeface(null, Typeface.NORMAL);
    }
}
