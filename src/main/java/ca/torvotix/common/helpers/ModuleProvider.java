/*
 * Supplies the module list as TabListHelper's visible tabs, sorted.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.naitmobileprod.model.Module;

import java.util.List;

public class ModuleProvider {
    public static List<Module> getModules() {
        return TabListHelper.getVisibleTabsSorted();
    }
}
