/*
 * Decides which home layout is in effect and which layouts the picker offers. Layouts are named by
 * strings such as "FeedLayout", while picker entries are ModuleSlot items whose column holds a
 * string resource id; the two maps translate between these and must stay inverse of each other.
 * The effective layout comes from a runtime override in AppState, then a stored user choice when
 * the configuration allows it, then the configuration's designLayout value.
 */
package ca.torvotix.modulesmanagement.internals;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import ca.torvotix.AppGlobals;
import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.modulesmanagement.items.ModuleSlot;
import ca.torvotix.naitmobileprod.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutManager {
    SparseArray<String> layoutNames = new SparseArray<String>() {{
        put(R.string.home_feed_layout, "FeedLayout");
        put(R.string.home_sidebar_layout, "SidebarLayout");
        put(R.string.home_grid_layout, "GridLayout");
        put(R.string.home_list_layout, "ListLayout");
    }};

    Map<String, Integer> layoutResIds = new HashMap<String, Integer>() {{
        put("FeedLayout", R.string.home_feed_layout);
        put("SidebarLayout", R.string.home_sidebar_layout);
        put("GridLayout", R.string.home_grid_layout);
        put("ListLayout", R.string.home_list_layout);
    }};

    private Context context;
    private List<ModuleSlot> layouts = Collections.emptyList();

    public LayoutManager(Context context) {
        this.context = context;
    }

    /**
     * For a non-empty value only "true" in any case gives true; "yes" or "1" give false rather
     * than the default.
     */
    private boolean parseBooleanOrDefault(String value, boolean defValue) {
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }

        return Boolean.parseBoolean(value);
    }

    private boolean isListLayout() {
        return !TextUtils.isEmpty(getDesignLayout()) && "ListLayout".equalsIgnoreCase(getDesignLayout());
    }

    public ModuleSlot findLayout(List<ModuleSlot> categories, String name) {
        Integer resId = layoutResIds.get(name);

        for (ModuleSlot category : categories) {
            // Returns the first slot whose column equals the resource id mapped from name, or null
            // when no slot matches.
            if (resId == category.column) {
                return category;
            }
        }

        return null;
    }

    public String getDesignLayout() {
        if (AppGlobals.settings.getConfig() != null) {
            return AppGlobals.settings.getConfig().getValue("designLayout");
        }
        // Without a loaded config the design layout is the empty string, so isListLayout reports
        // false.
        return "";
    }

    public String getLayoutName(ModuleSlot item) {
        // SparseArray.get returns null for a column that has no mapped name.
        return layoutNames.get(item.column);
    }

    public boolean isUserLayoutOverride() {
        if (AppGlobals.settings.getConfig() == null) {
            return false;
        }
        return parseBooleanOrDefault(AppGlobals.settings.getConfig().getValue("UserLayoutOverride"), false);
    }

    public List<ModuleSlot> getLayouts() {
        // Built on the first call and then cached; isListLayout is consulted only then, so a later
        // design change neither adds nor removes the list entry. Entries run feed, grid, optional
        // list, sidebar.
        if (layouts.isEmpty()) {
            layouts = new ArrayList<>(3);
            layouts.add(new ModuleSlot(R.drawable.module_management_feed_button_selector, R.string.home_feed_layout));
            layouts.add(new ModuleSlot(R.drawable.module_management_grid_button_selector, R.string.home_grid_layout));

            // the list layout is only offered when the design itself uses it
            if (isListLayout()) {
                layouts.add(new ModuleSlot(R.drawable.module_management_list_button_selector, R.string.home_list_layout));
            }

            layouts.add(new ModuleSlot(R.drawable.module_management_side_bar_button_selector, R.string.home_sidebar_layout));
        }
        return layouts;
    }

    public String getCurrentLayout() {
        if (AppState.layoutOverride != null) {
            return AppState.layoutOverride;
        } else if (isUserLayoutOverride()) {
            String storedLayout = AppUtils.getStoredLayout(context);
            return TextUtils.isEmpty(storedLayout) ? getDesignLayout() : storedLayout;
        } else {
            return getDesignLayout();
        }
    }

    public String getSavedLayout() {
        // Unlike getCurrentLayout, the stored layout is returned even when the config does not
        // allow user overrides.
        if (AppState.layoutOverride != null) {
            return AppState.layoutOverride;
        } else {
            String storedLayout = AppUtils.getStoredLayout(context);
            return TextUtils.isEmpty(storedLayout) ? getDesignLayout() : storedLayout;
        }
    }

    public boolean isSidebarLayout() {
        // Compared against the literal, so a null current layout yields false rather than
        // throwing.
        return "SidebarLayout".equalsIgnoreCase(getCurrentLayout());
    }
}
