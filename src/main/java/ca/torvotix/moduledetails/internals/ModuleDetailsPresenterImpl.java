/*
 * Presenter for a module's details screen. On ON_START it builds one list section containing a
 * visibility row, an optional default-module row, a spacer and one switch row per tab item. It
 * shows that section and listens on the event bus until ON_STOP. Switch events keep the visibility
 * row, the module's default flag, the default-module row and stored tab visibility in step.
 * isSatisfied, reached from header clicks or a PersistEvent, applies the pending changes to the
 * layout config.
 */
package ca.torvotix.moduledetails.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.PersistEvent;
import ca.torvotix.common.events.RefreshEvent;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.list.SpaceItem;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.common.helpers.TabVisibilityStore;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.moduledetails.ModuleDetailsPresenter;
import ca.torvotix.moduledetails.ModuleDetailsView;
import ca.torvotix.moduledetails.rows.ModuleDetailsRow;
import ca.torvotix.moduledetails.ui.ModuleDetailViewHolder;
import ca.torvotix.modulesmanagement.internals.LayoutConfigStore;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ModuleDetailsPresenterImpl extends BasePresenter implements ModuleDetailsPresenter {

    private ModuleDetailsView view;
    private Bundle arguments;
    private ModuleListBuilder session;
    private Module currentModule;
    /**
     * Set by any switch change; when true, isSatisfied reloads the layout config.
     */
    private boolean dirty;
    private LayoutConfigStore moduleRepository;

    /**
     * The list the view is shown. updateDefaultModuleRow later inserts into or removes from it,
     * relying on index 0 being the visibility row.
     */
    private List<ListRow> rows;
    /**
     * Despite its name, this holds every detail row, whether on or off, in insertion order.
     */
    private Set<ModuleDetailsRow> selectedRows = new LinkedHashSet<>();
    private ModuleDetailsRow visibilityRow;
    private ModuleDetailsRow defaultModuleRow;
    private LayoutManager moduleStore;

    public ModuleDetailsPresenterImpl(ModuleDetailsView view, Bundle arguments,
                               ModuleListBuilder moduleListBuilder,
                               LayoutConfigStore moduleRepository,
                               LayoutManager layoutManager) {
        this.view = view;
        this.arguments = arguments;
        session = moduleListBuilder;
        this.moduleRepository = moduleRepository;
        moduleStore = layoutManager;
    }

    private void addSpacer(List<ListRow> rows) {
        rows.add(new SpaceItem(R.dimen.common_space_between_recycler_row));
    }

    private void addModuleSection(List<ListRow> rows, Module module) {
        // The default-module row is offered only in the sidebar layout; the tablet path in onStart
        // calls addDefaultModuleRow directly.
        if(!moduleStore.isSidebarLayout())
            return;

        addDefaultModuleRow(rows, module);
    }

    private boolean isSelected(ModuleDetailViewHolder.ModuleSwitchChangedEvent stateChangedEvent) {
        return selectedRows.contains(stateChangedEvent.module);
    }

    private boolean isCurrentModule(Module module) {
        // Outside the sidebar layout no module counts as current. Otherwise it is a null-safe name
        // match against the session.
        if (!moduleStore.isSidebarLayout())
            return false;

        String currentModuleName = session.getCurrentName();
        return module != null && currentModuleName != null && currentModuleName.equals(module.getName());
    }

    private boolean updateDefaultModuleRow(List<ListRow> rows, boolean defaultValue) {
        // Leaves rows untouched, returning false, unless the layout is sidebar or the screen is a
        // tablet, and only if the default row was actually built.
        if (!moduleStore.isSidebarLayout() && !arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false))
            return false;

        if (defaultModuleRow == null)
            return false;

        if (!defaultValue) {
            defaultModuleRow.selected = false;
            rows.remove(defaultModuleRow);
        } else {
            rows.add(1, defaultModuleRow);
        }

        return true;
    }

    private void addDefaultModuleRow(List<ListRow> rows, final Module module) {
        // No row is needed when the module is already the session's default, or when it is not
        // marked default.
        if (session.isDefaultModule(module) || !module.isDefault())
            return;

        defaultModuleRow = new ModuleDetailsRow(R.string.module_details_default_module_title) {
            {
                selected = false;
                subtitle = session.getCurrentName();
            }
        };

        rows.add(defaultModuleRow);
    }

    private boolean hasSelection() {
        return !selectedRows.isEmpty();
    }

    private void addVisibilityRow(List<ListRow> rows, final Module module) {
        visibilityRow = new ModuleDetailsRow(R.string.module_details_default_visibility_title) {
            {
                selected = module.isDefault();
                // The current module hides its own visibility switch.
                visible = !isCurrentModule(module);
            }
        };

        rows.add(visibilityRow);
    }

    private boolean allSelectionsCleared() {
        // Returns true for an empty set, which is why updateVisibilityRowState also requires
        // hasSelection.
        boolean cleared = true;
        for (ModuleDetailsRow selectedRow : selectedRows) {
            cleared &= !selectedRow.selected;
        }
        return cleared;
    }

    private void addDetailRows(List<ListRow> rows, Module module) {
        String identifier = module.getTabId();
        // Cleared first so that a restart does not collect duplicate rows; a null title list adds
        // no rows.
        selectedRows.clear();
        List<String> itemTitles = TabVisibilityStore.getTabItemTitles(identifier);
        if(itemTitles != null)
            for (String itemTitle : itemTitles) {
                boolean visible = TabVisibilityStore.isVisible(identifier, itemTitle);
                ModuleDetailsRow detailRow = new ModuleDetailsRow(identifier, itemTitle, visible);
                selectedRows.add(detailRow);
                rows.add(detailRow);
        }
    }

    private boolean updateVisibilityRowState() {
        // For example, if two detail rows are both off and the module is not current, the
        // visibility row is disabled, unchecked, and true is returned. This method only disables
        // the row; onStateChanged re-enables it.
        boolean allSelectionsCleared = hasSelection() && allSelectionsCleared();

        if (allSelectionsCleared && !isCurrentModule(currentModule)) {
            visibilityRow.enabled = false;
            visibilityRow.selected = false;
        }

        return allSelectionsCleared;
    }

    private void markDirty() {
        AppState.modulesDirty = true;
    }

    @Override // Condition
    public boolean isSatisfied() {
        // Returns false in every case, after applying the changes: it reloads the config when
        // dirty, and switches to this module's config and posts a RefreshEvent when the default
        // row is on.
        if(dirty) {
            markDirty();
            moduleRepository.reloadConfig();
        }

        if (defaultModuleRow != null && defaultModuleRow.selected) {
            moduleRepository.setConfigName(currentModule.getConfigName());
            EventBus.getDefault().post(new RefreshEvent());
        }
        return false;
    }

    @Override // OnClickListener
    public void onClick(View view) {
        // Only the header's left button and the navigation button apply changes.
        switch (view.getId()) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                isSatisfied();
                break;
        }
    }

    @Subscribe
    public void onPersistEvent(PersistEvent persistEvent) {
        isSatisfied();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        rows = new ArrayList<>(2);
        String key = arguments.getString("MODULE_DETAILS_KEY");
        boolean isTablet = arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false);
        currentModule = TabListHelper.getTabById(key);

        // The order matters: the visibility row must be at index 0 and the default row right after
        // it, where updateDefaultModuleRow later reinserts it.
        addVisibilityRow(rows, currentModule);
        if(isTablet) {
            addDefaultModuleRow(rows, currentModule);
        } else
            addModuleSection(rows, currentModule);
        addSpacer(rows);
        updateVisibilityRowState();
        addDetailRows(rows, currentModule);

        if (!isTablet) {
            // The header action listener is attached only off tablet.
            view.setActionListener(this);
        }

        view.showRows(Collections.singletonList(new ListSection(rows)));

        // Subscribes after the rows exist, because event handlers read visibilityRow and rows.
        register();
    }

    @Subscribe
    public void onStateChanged(ModuleDetailViewHolder.ModuleSwitchChangedEvent stateChangedEvent) {
        dirty = true;

        if (isSelected(stateChangedEvent)) {
            // A detail row changed: if any detail row is still on, the visibility row becomes
            // usable again.
            if (!updateVisibilityRowState())
                visibilityRow.enabled = true;
            markDirty();
            view.refresh();
        }

        // Compared by identity. Toggling visibility saves the module's default flag, then adds or
        // removes the default row and re-shows the list if it changed.
        if(stateChangedEvent.module == visibilityRow) {
            boolean defaultValue = stateChangedEvent.module.selected;
            currentModule.setDefault(defaultValue);
            ModuleManager.updateModules(currentModule);
            if(updateDefaultModuleRow(rows, defaultValue))
                view.showRows(Collections.singletonList(new ListSection(rows)));
        }

        // Only fixed tabs have their item visibility stored, keyed by tab id and item title.
        if(TabVisibilityStore.isFixedTab(stateChangedEvent.module.key))
            TabVisibilityStore.setTabVisible(stateChangedEvent.module.key, stateChangedEvent.module.detailText, stateChangedEvent.module.selected);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        unregister();
    }
}
