/*
 * Builds module-management sections grouped by category from the sorted visible tabs. Optional
 * leading sections hold a notifications placeholder and the Dashboard module. Next, each non-help
 * category with at least one enabled module becomes an expanded section titled by the category.
 * The builder's disabled section, if any, comes last, and the switch receivers filled while rows
 * are built are returned alongside.
 */
package ca.torvotix.modulesmanagement.internals.layouts;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.common.interfaces.Provider;
import ca.torvotix.common.interfaces.Receiver;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.modulesmanagement.items.BaseModuleItem;
import ca.torvotix.modulesmanagement.items.FeedModuleItem;
import ca.torvotix.modulesmanagement.items.ModuleItem;
import ca.torvotix.naitmobileprod.model.Module;

import com.app.config.tracking.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupedSectionsProvider implements Provider {
    private ModuleListBuilder source;

    public GroupedSectionsProvider(ModuleListBuilder source) {
        this.source = source;
    }

    @Override
    public Object provide() {
        return buildSections();
    }

    public Pair<List<ListSection>, List<Receiver<Boolean>>> buildSections() {
        List<Receiver<Boolean>> switches = new ArrayList<>(1);
        List<ListSection> sections = new ArrayList<>();

        List<Module> modules = TabListHelper.getVisibleTabsSorted();


        // The tab is looked up by id rather than in modules, and nothing is removed here, so it
        // stays eligible for the category sections below.
        if (TabListHelper.getTabById(EventTracker.notificationsEvent) != null) {
            sections.add(new FeedModuleItem(Collections.<ListRow>singletonList(new BaseModuleItem() {{
                visible = false;
            }})) {{
                expanded = false;
            }});
        }

        Module dashboardModule = TabListHelper.findTab(modules, "Dashboard");

        if (dashboardModule != null) {
            // the dashboard gets its own untitled section unless it has some other type
            if (TextUtils.isEmpty(dashboardModule.getType())
                    || "Notification".equals(dashboardModule.getType())
                    || "Dashboard".equals(dashboardModule.getType())) {

                // The dashboard row is flagged disabled when source.isCurrentCategory returns true
                // for it, and it is not added to switches.
                boolean disabled = source.isCurrentCategory(dashboardModule);

                sections.add(new FeedModuleItem(Collections.<ListRow>singletonList(new ModuleItem(dashboardModule, disabled){}
                )) {{
                    title = "";
                    expanded = false;
                }});

                // Removed only in this branch; a dashboard of another type stays in modules and is
                // grouped under its category.
                modules.remove(dashboardModule);
            }
        }

        for (String category : source.removeHelpCategories(source.getCategories(modules))) {
            List<Module> sectionModules = source.filterByCategory(modules, category);
            List<Module> availableModules = source.filterEnabled(sectionModules);

            // Categories are derived from the remaining modules, so a category whose modules are
            // all disabled is skipped here.
            if (!availableModules.isEmpty()) {
                List<? extends ListRow> items = source.buildModules(availableModules, switches);
                sections.add(new FeedModuleItem(items) {{
                    // category is effectively final, which lets the anonymous subclass capture it
                    // as its title.
                    title = category;
                    expanded = true;
                }});
            }
        }

        ListSection disabledSection = source.getDisabledSection();
        if (disabledSection != null) {
            sections.add(disabledSection);
        }

        return Pair.create(sections, switches);
    }
}
