/*
 * Maps a notification action code to a localized label. It looks up the lower-cased code in a
 * fixed table of string resource ids and reads the string from the context's resources.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;
import android.text.TextUtils;

import ca.torvotix.naitmobileprod.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The ActionLabelResolver FeedView controller offers actionLabels lookup using a lookup table
 */
public class ActionLabelResolver {

    private Context context;

    private Map<String, Integer> actionLabels = new HashMap<String, Integer>() {{
        put("n", R.string.noti_n_action_label);
        put("an", R.string.noti_an_action_label);
        put("as", R.string.noti_as_action_label);
        put("bu", R.string.noti_bu_action_label);
        put("di", R.string.noti_di_action_label);
        put("dr", R.string.noti_dr_action_label);
        put("em", R.string.noti_em_action_label);
        put("en", R.string.noti_en_action_label);
        put("fi", R.string.noti_fi_action_label);
        put("g", R.string.noti_g_action_label);
        put("h", R.string.noti_h_action_label);
        put("re", R.string.noti_re_action_label);
    }};

    public ActionLabelResolver(Context context) {
        this.context = context;
    }

    public String getActionLabel(String keyActionCode) {
        String actionLabel = "";
        // An empty or null code gets -1 and an unknown code gets null, and both fail the check
        // below, so the method returns an empty string instead of throwing. Example: "DR" and "dr"
        // resolve to the same label.
        Integer actionLabelValue = !TextUtils.isEmpty(keyActionCode) ? actionLabels.get(keyActionCode.toLowerCase()) : Integer.valueOf(-1);
        if (actionLabelValue != null && actionLabelValue > 0) {
            actionLabel = context.getResources().getString(actionLabelValue);
        }
        return actionLabel;
    }

    /**
     * Resolves exactly as getActionLabel does, from the same table.
     */
    public String getActionText(String actionCode) {
        String actionText = "";
        Integer actionTextValue = !TextUtils.isEmpty(actionCode) ? actionLabels.get(actionCode.toLowerCase()) : Integer.valueOf(-1);
        if (actionTextValue != null && actionTextValue > 0) {
            actionText = context.getResources().getString(actionTextValue);
        }
        return actionText;
    }

}
