/*
 * Builds the tab and section lists shown in navigation from the modules cached by ModuleManager.
 * Tabs are sorted with ModuleComparator and sections with CourseItemComparator. Tabs whose event
 * key equals ModuleKey.excludedEvent are left out of the visible lists.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.CommonUtil;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.comparators.CourseItemComparator;
import ca.torvotix.comparators.ModuleComparator;
import ca.torvotix.naitmobileprod.model.Module;

import com.c.a.util.AppContext;
import com.platform.core.constants.ModuleKey;

import java.util.ArrayList;
import java.util.List;

public class TabListHelper {
    public static Module getTabById(String tabId) {
        List<Module> allModules = getAllTabs();
        return findTab(allModules, tabId);
    }

    public static Module findTab(List<Module> tabs, String id) {
        return ModuleManager.findCachedModule(tabs, id);
    }

    /**
     * On tablets the list comes from ModuleListProvider unchanged; otherwise excluded tabs are
     * removed and the rest are sorted.
     */
    public static List<Module> getVisibleTabs() {
        return CommonUtil.isTablet(AppContext.appContext) ? ModuleListProvider.getVisibleModules() : getVisibleTabsSorted();
    }

    private static boolean isExcludedTab(Module tab) {
        String eventKey = tab.getEventKey();

        return ModuleKey.excludedEvent.equals(eventKey);
    }

    public static CourseListItem getSectionById(String sectionId) {
        return findSection(getAllSections(), sectionId);
    }

    public static CourseListItem findSection(List<CourseListItem> sections, String id) {
        return ModuleManager.findModule(sections, id);
    }

    public static List<Module> getVisibleTabsSorted() {
        List<Module> visibleTabs = new ArrayList<>();

        for (Module tab : getAllTabs()) {
            if (isExcludedTab(tab)) continue;

            visibleTabs.add(tab);
        }

        ListSorter.sortWith(visibleTabs, new ModuleComparator());

        return visibleTabs;
    }

    /**
     * Sorts the list returned by getCachedModules in place and returns that same list, not a copy.
     */
    public static List<Module> getAllTabs() {
        List<Module> modules = ModuleManager.getCachedModules();

        ListSorter.sortWith(modules, new ModuleComparator());

        return modules;
    }

    /**
     * Keeps only sections whose moduleId matches a tab that is not excluded. The section objects
     * themselves are changed: each kept section takes the tab's title and has hasModule set to
     * true.
     */
    public static List<CourseListItem> getSections() {
        List<CourseListItem> sections = new ArrayList<>();
        List<CourseListItem> allSections = getAllSections();
        List<Module> allTabs = getAllTabs();

        for (CourseListItem section : allSections) {
            Module tab = findTab(allTabs, section.moduleId);

            if (tab == null) continue;
            if (isExcludedTab(tab)) continue;

            section.title = tab.getTitle();
            section.hasModule = true;

            sections.add(section);
        }

        ListSorter.sortWith(sections, new CourseItemComparator());

        return sections;
    }

    /**
     * Sorts the list returned by getCustomModules in place.
     */
    private static List<CourseListItem> getAllSections() {
        List<CourseListItem> sections = ModuleManager.getCustomModules();

        ListSorter.sortWith(sections, new CourseItemComparator());

        return sections;
    }
}
