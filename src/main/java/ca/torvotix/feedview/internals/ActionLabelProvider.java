/*
 * Turns a short notification action code into its localized detail label. It matches the code,
 * ignoring case, against a fixed set of codes and loads the matching string resource from the held
 * Context; unknown codes give an empty string.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;

import ca.torvotix.naitmobileprod.R;

public class ActionLabelProvider {
    protected Context context;

    public ActionLabelProvider(Context context) {
        this.context = context;
    }

    /**
     * actionType must be non-null, since equalsIgnoreCase is called on it; for example "AN" and
     * "an" both load the an label, while "xyz" returns "" without reading any resource.
     */
    public String getActionLabel(String actionType) {
        Context context;
        int i;
        if (actionType.equalsIgnoreCase("n")) {
            context = this.context;
            i = R.string.noti_detail_n_action_label;
        } else if (actionType.equalsIgnoreCase("an")) {
            context = this.context;
            i = R.string.noti_detail_an_action_label;
        } else if (actionType.equalsIgnoreCase("as")) {
            context = this.context;
            i = R.string.noti_detail_as_action_label;
        } else if (actionType.equalsIgnoreCase("bu")) {
            context = this.context;
            i = R.string.noti_detail_bu_action_label;
        } else if (actionType.equalsIgnoreCase("di")) {
            context = this.context;
            i = R.string.noti_detail_di_action_label;
        } else if (actionType.equalsIgnoreCase("dr")) {
            context = this.context;
            i = R.string.noti_detail_dr_action_label;
        } else if (actionType.equalsIgnoreCase("em")) {
            context = this.context;
            i = R.string.noti_detail_em_action_label;
        } else if (actionType.equalsIgnoreCase("en")) {
            context = this.context;
            i = R.string.noti_detail_en_action_label;
        } else if (actionType.equalsIgnoreCase("fi")) {
            context = this.context;
            i = R.string.noti_detail_fi_action_label;
        } else if (actionType.equalsIgnoreCase("g")) {
            context = this.context;
            i = R.string.noti_detail_g_action_label;
        } else if (actionType.equalsIgnoreCase("h")) {
            context = this.context;
            i = R.string.noti_detail_h_action_label;
        } else if (!actionType.equalsIgnoreCase("re")) {
            return "";
        } else {
            context = this.context;
            i = R.string.noti_detail_re_action_label;
        }
        return context.getString(i);
    }
}
