/*
 * Decides whether the module list in the app configuration contains any entry flagged private.
 * isModuleEnabled reads the moduleList children of the AppState2 app config node and runs each
 * converter in checks over them, returning true as soon as one reports a match. Each check walks
 * one static AppState2 collection, or the fixed module table from buildEntries, and finds the
 * matching node with AppState2.findNode by attribute name and value. It then parses that node's
 * "private" value. All data read here is static in AppState2, so the result depends on what it
 * holds at call time.
 */
package ca.torvotix.onboarding;

import ca.torvotix.AppState2;
import ca.torvotix.common.interfaces.Converter;
import ca.torvotix.naitmobileprod.modules.MenuItem;
import ca.torvotix.naitmobileprod.modules.SidebarEntry;
import ca.torvotix.naitmobileprod.modules.SidebarKeys;

import com.c.a.model.ConfigNode;
import com.platform.core.modules.AccountItem;
import com.platform.core.modules.AlphaKeys;
import com.app.notifications.AuthKeys;
import com.platform.core.modules.BetaKeys;
import com.app.notifications.ConfigKeys;
import com.platform.core.modules.DeltaKeys;
import com.core.app.modules.DirectoryKeys;
import com.platform.core.modules.EpsilonKeys;
import com.platform.core.modules.EtaKeys;
import com.platform.core.modules.GammaKeys;
import com.platform.core.modules.IotaKeys;
import com.platform.core.modules.KappaKeys;
import com.platform.core.modules.LambdaKeys;
import com.platform.core.modules.ModuleItem;
import com.platform.core.modules.ThetaKeys;
import com.platform.core.modules.ZetaKeys;

import java.util.ArrayList;
import java.util.List;

public class ModuleChecker {

    /**
     * The checks run in this order: menu items, the fixed module table, sidebar entries, account
     * items, module items. isModuleEnabled stops at the first true, so later checks run only when
     * earlier ones find nothing. The method references are bound to this instance during field
     * initialization.
     */
    List<Converter<ConfigNode[], Boolean>> checks = new ArrayList<Converter<ConfigNode[], Boolean>>() {{
        add(ModuleChecker.this::hasPrivateMenuItem);
        add(ModuleChecker.this::hasPrivateEntry);
        add(ModuleChecker.this::hasPrivateSidebarEntry);
        add(ModuleChecker.this::hasPrivateAccountEntry);
        add(ModuleChecker.this::hasPrivateModuleEntry);
    }};

    /**
     * Returns true for the first menu item whose matching node has a "private" value of "true" in
     * any letter case. Boolean.valueOf treats any other string, null included, as false, so "yes"
     * does not count. Items with no matching node are skipped, and an empty list gives false.
     */
    final boolean hasPrivateMenuItem(ConfigNode[] moduleListNodes) {
        if (!AppState2.menuItems.isEmpty()) {
            for (MenuItem cs : AppState2.menuItems) {
                ConfigNode node = AppState2.findNode(moduleListNodes, cs.getAttributeName(), MenuItem.ATTRIBUTE_VALUE);
                if (node != null) {
                    Boolean isPrivate = Boolean.valueOf(node.getValue("private"));
                    if (isPrivate) {
                        return isPrivate;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilt on every hasPrivateEntry call, so each entry captures the module node AppState2
     * holds at that moment. Each entry pairs a module's node with the attribute name and value
     * used to find it in the module list. The directory entry uses a literal attribute value
     * instead of a constant from its keys class.
     */
    private List<ModuleEntry> buildEntries() {
        return new ArrayList<ModuleEntry>() {{
            add(ModuleEntry.of(AppState2.authModule.getNode(), AuthKeys.ATTRIBUTE_NAME, AuthKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.configModule.getNode(), ConfigKeys.ATTRIBUTE_NAME, ConfigKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.alphaModule.getNode(), AlphaKeys.ATTRIBUTE_NAME, AlphaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.betaModule.getNode(), BetaKeys.ATTRIBUTE_NAME, BetaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.gammaModule.getNode(), GammaKeys.ATTRIBUTE_NAME, GammaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.deltaModule.getNode(), DeltaKeys.ATTRIBUTE_NAME, DeltaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.epsilonModule.getNode(), EpsilonKeys.ATTRIBUTE_NAME, EpsilonKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.zetaModule.getNode(), ZetaKeys.ATTRIBUTE_NAME, ZetaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.directoryModule.getNode(), DirectoryKeys.ATTRIBUTE_NAME, "DatatelDirectoryRootVC"));
            add(ModuleEntry.of(AppState2.etaModule.getNode(), EtaKeys.ATTRIBUTE_NAME, EtaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.thetaModule.getNode(), ThetaKeys.ATTRIBUTE_NAME, ThetaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.iotaModule.getNode(), IotaKeys.ATTRIBUTE_NAME, IotaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.kappaModule.getNode(), KappaKeys.ATTRIBUTE_NAME, KappaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.lambdaModule.getNode(), LambdaKeys.ATTRIBUTE_NAME, LambdaKeys.ATTRIBUTE_VALUE));
            add(ModuleEntry.of(AppState2.sidebarModule.getNode(), SidebarKeys.ATTRIBUTE_NAME, SidebarKeys.ATTRIBUTE_VALUE));
        }};
    }

    /**
     * Same scan as hasPrivateMenuItem, over AppState2.sidebarEntries, pairing each entry's own
     * attribute name with SidebarKeys.ATTRIBUTE_VALUE.
     */
    final boolean hasPrivateSidebarEntry(ConfigNode[] moduleListNodes) {
        if (!AppState2.sidebarEntries.isEmpty()) {
            for (SidebarEntry cs : AppState2.sidebarEntries) {
                ConfigNode node = AppState2.findNode(moduleListNodes, cs.getAttributeName(), SidebarKeys.ATTRIBUTE_VALUE);
                if (node != null) {
                    Boolean isPrivate = Boolean.valueOf(node.getValue("private"));
                    if (isPrivate) {
                        return isPrivate;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same scan over AppState2.moduleItems, matching on ModuleItem.ATTRIBUTE_VALUE.
     */
    final boolean hasPrivateModuleEntry(ConfigNode[] moduleListNodes) {
        if (!AppState2.moduleItems.isEmpty()) {
            for (ModuleItem dm : AppState2.moduleItems) {
                ConfigNode node = AppState2.findNode(moduleListNodes, dm.getAttributeName(), ModuleItem.ATTRIBUTE_VALUE);
                if (node != null) {
                    Boolean isPrivate = Boolean.valueOf(node.getValue("private"));
                    if (isPrivate) {
                        return isPrivate;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same scan over AppState2.accountItems, matching on AccountItem.ATTRIBUTE_VALUE.
     */
    final boolean hasPrivateAccountEntry(ConfigNode[] moduleListNodes) {
        if (!AppState2.accountItems.isEmpty()) {
            for (AccountItem ea : AppState2.accountItems) {
                ConfigNode node = AppState2.findNode(moduleListNodes, ea.getAttributeName(), AccountItem.ATTRIBUTE_VALUE);
                if (node != null) {
                    Boolean isPrivate = Boolean.valueOf(node.getValue("private"));
                    if (isPrivate) {
                        return isPrivate;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the buildEntries table in order. An entry whose module node is null is skipped without
     * a lookup, so that module can never make this return true, even when the module list holds a
     * private node for it.
     */
    final boolean hasPrivateEntry(ConfigNode[] moduleListNodes) {
        for (ModuleEntry entry : buildEntries()) {
            if (entry.node != null) {
                ConfigNode node = AppState2.findNode(moduleListNodes, entry.attributeName, entry.attributeValue);
                if (node != null) {
                    Boolean isPrivate = Boolean.valueOf(node.getValue("private"));
                    if (isPrivate) {
                        return isPrivate;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false without running any check when the app config node or its moduleList children
     * are null. Otherwise it returns true only if some check finds a private entry. LoginStep in
     * OnboardingFlow shows a login screen only when this is true.
     */
    public boolean isModuleEnabled() {
        ConfigNode configNode = AppState2.appConfig.getNode();
        if (configNode != null) {
            ConfigNode[] allModules = configNode.getChildren("moduleList");
            if (allModules != null) {
                for (Converter<ConfigNode[], Boolean> check : checks) {
                    if (check.convert(allModules)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Holder for one row of the buildEntries table. The factory method of fills the three
     * package-private fields with no checks, so null values pass straight through.
     */
    static class ModuleEntry {
        ConfigNode node;
        String attributeName;
        String attributeValue;

        static ModuleEntry of(ConfigNode node, String attributeName, String attributeValue) {
            final ModuleEntry entry = new ModuleEntry();
            entry.node = node;
            entry.attributeName = attributeName;
            entry.attributeValue = attributeValue;
            return entry;
        }
    }
}
