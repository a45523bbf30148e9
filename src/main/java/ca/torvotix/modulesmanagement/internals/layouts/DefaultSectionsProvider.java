/*
 * Builds the default layout's module-management sections as a pair of section list and switch
 * receivers. Notifications and Dashboard modules, when found, each become a collapsed placeholder
 * section with one invisible row and are dropped from the module list. The remaining enabled
 * modules form one collapsed active section, followed by the builder's disabled section if it has
 * one.
 */
package ca.torvotix.modulesmanagement.internals.layouts;

import android.content.Context;
import android.support.v4.util.Pair;

import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.ModuleProvider;
import ca.torvotix.common.interfaces.Provider;
import ca.torvotix.common.interfaces.Receiver;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.modulesmanagement.items.BaseModuleItem;
import ca.torvotix.modulesmanagement.items.FeedModuleItem;
import ca.torvotix.modulesmanagement.items.ModuleSpacerItem;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;

import com.app.config.tracking.EventTracker;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public class DefaultSectionsProvider implements Provider {
    private ModuleListBuilder source;
    private Context context;

    public DefaultSectionsProvider(ModuleListBuilder source, Context context) {
        this.source = source;
        this.context = context;
    }

    @Override
    public Object provide() {
        return buildSections();
    }

    public Pair<List<ListSection>, List<Receiver<Boolean>>> buildSections() {
        // Filled only by source.buildModules while the active section's rows are built.
        List<Receiver<Boolean>> switches = new ArrayList<>(1);
        List<ListSection> sections = new ArrayList<>(1);

        List<Module> modules = ModuleProvider.getModules();

        Module notificationsModule = ModuleManager.findCachedModule(modules, EventTracker.notificationsEvent);

        if (notificationsModule != null) {
            sections.add(new FeedModuleItem(Collections.<ListRow>singletonList(new BaseModuleItem() {{
                visible = false;
            }})) {{
                expanded = false;
            }});
            // Removing it keeps the module out of the active section built below; this changes the
            // list that ModuleProvider returned.
            modules.remove(notificationsModule);
        }

        Module dashboardModule = ModuleManager.findCachedModule(modules, "Dashboard");

        if (dashboardModule != null) {
            // Same placeholder pattern as above, but the hidden row is a ModuleSpacerItem.
            sections.add(new FeedModuleItem(Collections.<ListRow>singletonList(new ModuleSpacerItem(){{
                visible = false;
            }})) {{
                expanded = false;
            }});
            modules.remove(dashboardModule);
        }

        List<Module> availableModules = source.filterEnabled(modules);

        List<? extends ListRow> items = source.buildModules(availableModules, switches);
        sections.add(new FeedModuleItem(items) {{
            // Qualified with DefaultSectionsProvider.this so the outer context is used, not a
            // member of the anonymous FeedModuleItem subclass.
            title = DefaultSectionsProvider.this.context.getString(R.string.feed_data_source_active_section);
            expanded = false;
        }});

        // Appended last, giving the order notifications, dashboard, active, disabled; only the
        // active section is always present.
        ListSection disabledSection = source.getDisabledSection();
        if (disabledSection != null) {
            sections.add(disabledSection);
        }

        return Pair.create(sections, switches);
    }
}
