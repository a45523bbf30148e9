/*
 * Creates list row view holders by view type: 17 gives a manage-item row, 19 a details row, and
 * any other type yields null.
 */
package ca.torvotix.email.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

public class ManageViewHolderFactory implements ViewHolderFactory {
    private LayoutInflater inflater;

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================
    public ManageViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    //==============================================================================================
    // PUBLIC OVERRIDDEN METHODS
    //==============================================================================================

    @Override
    public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 17) {
            // attachToRoot is false so the list can attach the inflated row itself.
            return new ManageItemViewHolder(inflater.inflate(R.layout.widget_email_manage_item,
                    parent, false));
        } else if (viewType == 19) {
            return new DetailsRowViewHolder(inflater.inflate(R.layout.module_details_row_layout, parent, false));
        } else {
            // Any other view type gets no holder, so callers must not request other types.
            return null;
        }
    }
}
