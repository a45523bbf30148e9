/*
 * Sends one analytics event that names the layout in use. A layout the user chose in preferences
 * wins over the config's "designLayout".
 */
package ca.torvotix.common.helpers;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import ca.torvotix.AppSession;
import ca.torvotix.AppUtils;

import java.util.Map;

public class LayoutSwitcher {
    /**
     * Maps layout names to the short codes used in event names.
     */
    private Map<String, String> layoutCodes = new ArrayMap<String, String>(){{
        put("ListLayout", "li");
        put("SidebarLayout", "sb");
        put("GridLayout", "gr");
        put("FeedLayout", "fe");
    }};
    private Context context;

    public LayoutSwitcher(Context context) {
        this.context = context;
    }

    public void applyLayout() {
        if (AppSession.appConfig == null) return;
        String defaultLayout = AppSession.appConfig.getConfig() == null
                ? null
                : AppSession.appConfig.getConfig().get("designLayout");
        String userLayout = AppUtils.getLayoutPref(context);
        // For example, a user preference of "GridLayout" gives "layout.gr.user", and with no
        // preference a default of "ListLayout" gives "layout.li.default".
        String eventName = (!StringUtils.isEmpty(userLayout))
                ? "layout." + layoutCodes.get(userLayout) + ".user"
                : "layout." + layoutCodes.get(defaultLayout) + ".default";
        EventTracker.getInstance().trackEventName(eventName);
    }
}
