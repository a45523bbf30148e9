/*
 * Filters for config nodes: private entries are accessible only when CommonUtil allows private
 * access, and a node missing its id or title counts as incomplete.
 */
package ca.torvotix.common.helpers;

import android.text.TextUtils;

import ca.torvotix.CommonUtil;
import com.c.a.model.ConfigNode;

public class ItemFilters {
    public static boolean isAccessible(ConfigNode button) {
        return !Boolean.valueOf(button.get("private")) || CommonUtil.canAccessPrivate();
    }

    static boolean isMissingFields(ConfigNode node) {
        return TextUtils.isEmpty(node.get("id")) || TextUtils.isEmpty(node.get("title"));
    }
}
