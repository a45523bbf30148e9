/*
 * Builds the feed layout's module-management sections: the top modules followed by the visible
 * modules from ModuleListProvider, all in one expanded active section, plus the builder's disabled
 * section when one exists. Each row is also a switch receiver, so the returned pair carries the
 * switches in the same order as the rows.
 */
package ca.torvotix.modulesmanagement.internals.layouts;

import android.content.Context;
import android.support.v4.util.Pair;

import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.ModuleListProvider;
import ca.torvotix.common.interfaces.Provider;
import ca.torvotix.common.interfaces.Receiver;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.modulesmanagement.items.FeedModuleItem;
import ca.torvotix.modulesmanagement.items.ModuleItem;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;

import java.util.ArrayList;
import java.util.List;

public class FeedSectionsProvider implements Provider {
    private ModuleListBuilder source;
    private Context context;

    public FeedSectionsProvider(ModuleListBuilder source, Context context) {
        this.source = source;
        this.context = context;
    }

    @Override
    public Object provide() {
        return buildSections();
    }

    public List<ListRow> buildItems(List<Module> modules, List<Receiver<Boolean>> switches) {
        List<ListRow> items = new ArrayList<>(modules.size());
        // the first five modules use the boolean-first constructor, the rest the other one
        int maxVisibleCount = 5;
        for (Module module : modules) {
            ModuleItem item;
            if (maxVisibleCount > 0) {
                // With seven modules the counter reads 5, 4, 3, 2, 1 for the first five, which
                // take this constructor, then 0 and -1 for the last two.
                item = new ModuleItem(true, module);
            } else {
                item = new ModuleItem(module, false);
            }
            items.add(item);
            // Default modules, as reported by source.isDefaultModule, are marked hidden whatever
            // their position.
            item.hidden = source.isDefaultModule(module);
            // Each row doubles as a Receiver<Boolean>, which keeps switches index-aligned with
            // items.
            switches.add(item);
            maxVisibleCount--;
        }
        return items;
    }

    public Pair<List<ListSection>, List<Receiver<Boolean>>> buildSections() {
        List<Receiver<Boolean>> switches = new ArrayList<>(1);
        List<ListSection> sections = new ArrayList<>(1);

        List<Module> modules = new ArrayList<>();
        modules.addAll(ModuleListProvider.getTopModules());
        // No de-duplication: a module in both lists yields two rows.
        modules.addAll(ModuleListProvider.getVisibleModules());

        List<ListRow> items = buildItems(modules, switches);
        sections.add(new FeedModuleItem(items) {{
            title = FeedSectionsProvider.this.context.getString(R.string.feed_data_source_active_section);
            // Expanded, unlike the collapsed active section that DefaultSectionsProvider builds.
            expanded = true;
        }});

        ListSection disabledSection = source.getDisabledSection();
        if (disabledSection != null) {
            sections.add(disabledSection);
        }
        return Pair.create(sections, switches);
    }
}
