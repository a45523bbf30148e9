/*
 * Builds module lists for a module management screen. Modules are filtered by category or by
 * active state and sorted by order, then wrapped as ModuleItem rows that are also registered as
 * receivers. Categories come from ModuleManager after the home config is refreshed, and help-like
 * categories can be stripped from them. A separate "disabled" section lists non-restricted modules
 * once Main is ready. The current category is the configured default home module, or the plist
 * default when that is empty.
 */
package ca.torvotix.common.helpers;

import android.content.Context;
import android.text.TextUtils;

import ca.torvotix.AppSession;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.interfaces.Receiver;
import ca.torvotix.modulesmanagement.items.FeedModuleItem;
import ca.torvotix.modulesmanagement.items.ModuleItem;
import ca.torvotix.tasks.HomeModuleTask;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.c.a.model.ConfigNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ModuleListBuilder  {
    private Context context;
    /**
     * Sorts by ascending order value; Integer.compare avoids the overflow that subtracting the two
     * values could cause.
     */
    private final Comparator<Module> comparator = (left, right) -> Integer.compare(left.getOrder(), right.getOrder());

    public ModuleListBuilder(Context context) {
        this.context = context;
    }

    private void refreshTasks() {
        HomeModuleTask.refreshHomeConfig();
    }

    private String getCurrentCategory() {
        String cat = ModuleManager.getDefaultHomeModule();
        if (!TextUtils.isEmpty(cat)) {
            return cat;
        }
        return ModuleManager.getPlistDefaultHome();
    }

    private List<String> getHelpCategories() {
        // The list holds the localized help name, "Notification" and "Dashboard", plus the chat
        // module's category when the chat feature is off.
        String helpName = context.getString(R.string.cat_help);
        List<String> categoryList = new ArrayList<>();
        categoryList.add(helpName);
        categoryList.add("Notification");
        categoryList.add("Dashboard");

        // parseBoolean treats anything other than a case-insensitive "true" as false, so a missing
        // or odd resource value counts as chat disabled.
        boolean chatEnabled = Boolean.parseBoolean(context.getString(R.string.IS_CHAT_FEATURE_ENABLED));
        if (!chatEnabled) {
            String chatCategory = getChatCategory();
            if (!StringUtils.isEmpty(chatCategory)) {
                categoryList.add(chatCategory);
            }
        }
        return categoryList;
    }

    private String getChatCategory() {
        // Returns the category of the first record whose moduleKey is "ChatModule". It returns ""
        // when there is no config, no such record, or an empty category.
        ConfigNode root = AppSession.appConfig == null ? null : AppSession.appConfig.getConfig();

        if (root != null) {
            ConfigNode[] records = ModuleManager.getModuleRecords();

            for (int i = 0; i < records.length; i++) {
                ConfigNode node = records[i];

                String moduleKey = node.get("moduleKey");
                if ("ChatModule".equals(moduleKey)) {
                    String category = node.get("category");
                    if (!StringUtils.isEmpty(category)) {
                        return category;
                    }
                    return "";
                }
            }
            return "";
        } else {
            return "";
        }
    }

    public String getCurrentName() {
        String category = getCurrentCategory();
        // Yields null when there is no current category or no tab has that id.
        Module module = category == null ? null : TabListHelper.getTabById(category);
        return module == null ? null : module.getTitle();
    }

    /**
     * Builds a new list sorted by order, so the input list is not reordered. categoryKey must not
     * be null, because equals is called on it.
     */
    public List<Module> filterByCategory(List<Module> modules, String categoryKey) {
        List<Module> catModules = new ArrayList<>(modules.size());

        for (Module item : modules) {
            String category = item.getCategory();
            if (categoryKey.equals(category)) {
                catModules.add(item);
            }
        }
        sortModules(catModules);
        return catModules;
    }

    public List<ModuleItem> buildModules(List<Module> modules, List<Receiver<Boolean>> receiverList) {
        List<ModuleItem> itemList = new ArrayList<>(modules.size());
        for (Module module : modules) {
            // Each item is flagged when its key equals the current category. The same objects are
            // appended to receiverList, so that list grows by modules.size().
            ModuleItem item = new ModuleItem(module, isCurrentCategory(module));
            itemList.add(item);
            receiverList.add(item);
        }
        return itemList;
    }

    public Set<String> getCategories(List<Module> modules) {
        // LinkedHashSet keeps the order in which ModuleManager loads categories and drops
        // duplicates. The home config is refreshed before loading.
        Set<String> categories = new LinkedHashSet<>();
        refreshTasks();
        categories.addAll(ModuleManager.loadCategories());

        return categories;
    }

    public Set<String> removeHelpCategories(Set<String> categories) {
        // Works on a copy, so the caller's set and its order are left unchanged.
        Set<String> result = new LinkedHashSet<String>(categories);
        List<String> helpCategories = getHelpCategories();
        for (String helpCat : helpCategories) {
            if (!categories.isEmpty() && categories.contains(helpCat)) {
                result.remove(helpCat);
            }
        }
        return result;
    }

    public boolean isCurrentCategory(Module module) {
        return module.getKey().equals(getCurrentCategory());
    }

    public ListSection getDisabledSection() {
        ListSection result = null;
        // Returns null until Main is ready, and also when no non-restricted modules exist.
        if (Main.getInstance().isReady()) {
            List<Module> data = ModuleListProvider.getNonRestrictedModules();
            if (!data.isEmpty()) {
                List<ListRow> rows = new ArrayList<>(data.size());
                for (Module module : data) {
                    rows.add(new ModuleItem(module, false) {
                        @Override
                        public boolean check() {
                            // Every row in this section reports false from check().
                            return false;
                        }
                    });
                }
                // The section is titled from resources and cannot be expanded.
                result = new FeedModuleItem(rows) {{
                    title = context.getString(R.string.module_management_disabled_section_name);
                    expandable = false;
                }};
            }
        }
        return result;
    }

    public List<Module> sortModules(List<Module> modules) {
        // Sorts in place and returns the same list, not a copy.
        ListSorter.sortWith(modules, comparator);
        return modules;
    }

    public boolean isDefaultModule(Module module) {
        // A null module is never the default. Otherwise its key must equal the notifications event
        // name.
        return module != null && module.getKey().equals(EventTracker.notificationsEvent);
    }

    public List<Module> filterEnabled(List<Module> data) {
        // Keeps the input order and returns a new list of only the active modules.
        List<Module> result = new ArrayList<>(data.size());
        for (Module item : data) {
            if (item.isActive()) {
                result.add(item);
            }
        }
        return result;
    }
}
