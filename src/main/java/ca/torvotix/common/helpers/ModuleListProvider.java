/*
 * Splits the visible, sorted tabs into a top group and the rest. getTopModules takes, in tab
 * order, the first five modules that isModuleHidden does not reject. getVisibleModules returns the
 * remaining tabs, sorted with ModuleComparator, and getTopItems maps the top modules to their
 * sections. In a guest session both groups hold only restricted modules, because a non-restricted
 * module is treated as hidden for guests.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.comparators.CourseComparator;
import ca.torvotix.comparators.ModuleComparator;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.model.Module;
import com.app.config.tracking.EventTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ModuleListProvider {

    public static List<Module> getVisibleModules() {
        List<Module> visibleModules = new ArrayList<>();
        final Collection<Module> modules = TabListHelper.getVisibleTabsSorted();
        final List<Module> topModules = getTopModules();
        for (final Module tab : modules) {
            // Top modules are left out here so that no module appears in both lists.
            if (ModuleManager.findCachedModule(topModules, tab.getKey()) != null) {
                continue;
            }
            // The same guest rule that isModuleHidden applies.
            if (Main.getSession().isGuestMode() && !tab.isRestricted()) {
                continue;
            }
            visibleModules.add(tab);
        }
        ListSorter.sortWith(visibleModules, new ModuleComparator());
        return visibleModules;
    }

    private static boolean isModuleHidden(final Module record) {
        return isModuleHiddenFor(record, Main.getSession().isGuestMode() && !record.isRestricted());
    }

    private static boolean isModuleHiddenFor(final Module record, boolean hiddenFlag) {
        final String moduleName = record.getKey();


        // A module is hidden when it has no key, is flagged hidden, is the info module, or the
        // caller's flag is set.
        if (moduleName == null ||

			record.isHidden() ||

                EventTracker.infoEvent.equals(moduleName) ||
			hiddenFlag) {
            return true;
        }

        return false;
    }

	public static List<Module> getNonRestrictedModules() {
		// Starts from the shared empty list and creates an ArrayList only on the first match, so
		// nothing is allocated when no module qualifies.
		List<Module> nonRestrictedModules = Collections.emptyList();
		for (Module module : TabListHelper.getVisibleTabsSorted()) {
			if (!module.isRestricted()) {
				if (nonRestrictedModules.isEmpty()) {
                    nonRestrictedModules = new ArrayList<>();
                }
				nonRestrictedModules.add(module);
			}
		}
        ListSorter.sortWith(nonRestrictedModules, new ModuleComparator());
		return nonRestrictedModules;
	}

    public static List<Module> getTopModules() {
        List<Module> topModules = new ArrayList<>();
        final Collection<Module> all = TabListHelper.getVisibleTabsSorted();
        for (final Module record : all) {
            boolean hiddenFlag = isModuleHidden(record);
            if (hiddenFlag) {
                continue;
            }
            topModules.add(record);
            // Stops at five. For example, with eight visible tabs where the second is hidden, tabs
            // 1, 3, 4, 5 and 6 become the top modules.
            if (topModules.size() == 5) {
                break;
            }
        }
        return topModules;
    }


    public static List<CourseListItem> getTopItems() {
        List<CourseListItem> topItems = new ArrayList<>();
        final List<Module> topModules = getTopModules();
        final List<CourseListItem> allItems = TabListHelper.getSections();

        for (Module module : topModules) {
            // Top modules without a matching section are dropped, so fewer than five items can
            // come back.
            CourseListItem item = TabListHelper.findSection(allItems, module.getKey());
            if (item == null) {
                continue;
            }
            // Each returned item starts out unselected.
            item.selected = false;
            topItems.add(item);
        }
        ListSorter.sortWith(topItems,new CourseComparator());
        return topItems;
    }


}
