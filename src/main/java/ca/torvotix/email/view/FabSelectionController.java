package ca.torvotix.email.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import ca.torvotix.email.cache.EmailEnabledCache;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.DetailView;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

/**
 * Drives the floating action button through two modes, normal and multi-selection. Subclasses
 * supply the fragment and turn the item checkboxes on and off.
 */
public abstract class FabSelectionController {
    private DubLabFabButtonCoordinator fabCoordinator;

    private boolean selectionMode; // if multi selection mode is on ( normal mode or multi selection)
    private boolean allSelected; // if items are all selected

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================
    public FabSelectionController(DubLabFabButtonCoordinator coordinator) {
        fabCoordinator = coordinator;
        // Drawable ids double as menu item keys. The click handler compares against these same
        // ids, so they must stay in step.
        fabCoordinator.addMenuItem(R.drawable.filter_inactive);
        fabCoordinator.addMenuItem(R.drawable.edit_inactive);
        fabCoordinator.addMenuItem(R.drawable.icon_select_all_inactive);
        fabCoordinator.hideMenuItem(R.drawable.icon_select_all_inactive);

        registerHandlers();
    }

    //==============================================================================================
    // PUBLIC METHODS
    //==============================================================================================

    /**
     * to enable/disable selection checkbox of current working controller
     */
    public abstract void setSelectionEnabled(boolean enable);

    /**
     * dismiss selection mode
     */
    public void dismissSelection() {
        if (fabCoordinator.isMenuExpanded()) {
            // collapse menu
            fabCoordinator.collapseMenu();
        }

        // disable selection check boxes of current working controller
        setSelectionEnabled(false);
    }

    /**
     * to set fab visible or invisible
     */
    public void setFabVisible(boolean visible) {
        // if email operation is not enabled, hide fab
        if (EmailEnabledCache.isEnabled() && visible) {
            fabCoordinator.setVisibility(View.VISIBLE);
        } else {
            fabCoordinator.setVisibility(View.GONE);
        }
    }

    /**
     * get if is in selection mode
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * sync the select-all state with the given value
     */
    public void setAllSelected(boolean isAll) {
        // Toggles only on a mismatch, so passing the current value changes nothing. Unlike a menu
        // click, this path never calls onSelectionChanged.
        if ((isAll && !allSelected) || (!isAll && allSelected)) {
            toggleAllSelected();
        }
    }

    /**
     * if the fab menu is expanded
     */
    public boolean isFabShown() {
        return fabCoordinator.isMenuExpanded();
    }

    /**
     * to get if all selected
     */
    public boolean isAllSelected() {
        return allSelected;
    }

    /**
     * when the select-all state changes in selection mode
     */
    public abstract void onSelectionChanged(boolean isAll);

    /**
     * to get current fragment
     */
    public abstract Fragment getFragment();

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================

    /**
     * to set the icon of select all, active or inactive
     */
    private void setSelectAllIcon(int selectedIcon) {
        // The first argument is always the inactive id, whichever icon is being shown.
        fabCoordinator.setMenuItemIcon(R.drawable.icon_select_all_inactive, selectedIcon);
    }

    /**
     * to toggle the select-all state and update its fab icon
     */
    private void toggleAllSelected() {
        allSelected = !allSelected;
        int selectedDrawable = allSelected ?
                R.drawable.icon_select_all_active : R.drawable.icon_select_all_inactive;
        setSelectAllIcon(selectedDrawable);
    }

    /**
     * register different action handlers of fab
     */
    private void registerHandlers() {
        fabCoordinator.setFabButtonClickHandler(view -> {
            // A fab click acts only in selection mode. It clears both flags and reports
            // deselection before restoring the menu and disabling checkboxes.
            if (selectionMode) {
                selectionMode = false;
                allSelected = false;
                setSelectAllIcon(R.drawable.icon_select_all_inactive);

                onSelectionChanged(false);
                exitSelectionMode();
                setSelectionEnabled(false);
            }
        });

        // handle clicks on fab menu items
        fabCoordinator.setMenuItemClickHandler((view, drawableIcon) -> {
            if (drawableIcon == R.drawable.filter_inactive) {
                openFilter();
            } else if (drawableIcon == R.drawable.edit_inactive) {
                // The menu is switched and checkboxes enabled before selectionMode is set. During
                // setSelectionEnabled(true), isSelectionMode() still returns the old value.
                resetSelection();
                // enable check boxes
                setSelectionEnabled(true);
                selectionMode = true;
            } else if (drawableIcon == R.drawable.icon_select_all_inactive) {
                // The state is flipped first, so the listener receives the new value.
                toggleAllSelected();
                onSelectionChanged(allSelected);
            }
        });

        setFabVisible(true);
    }

    /**
     * switch fab menu to selection items
     */
    private void resetSelection() {
        fabCoordinator.enterEditMode();
        fabCoordinator.showMenuItem(R.drawable.icon_select_all_inactive);
    }

    /**
     * leave selection mode, switch fab icon
     */
    private void exitSelectionMode() {
        fabCoordinator.hideMenuItem(R.drawable.icon_select_all_inactive);
        fabCoordinator.exitEditMode();
    }

    /**
     * show filter of list
     */
    private void openFilter() {
        // The hosts' hideProgress opens the notification filters. When no content view is found,
        // nothing happens.
        DetailView fragmentView = getContentFragment();
        if (fragmentView != null) {
            fragmentView.hideProgress();
        }
    }

    /**
     * to safely retrieve current fragment
     */
    private DetailView getContentFragment() {
        // Tries the fragment itself, then its host activity if that is not finishing. Returns null
        // when the fragment is null or not added.
        Fragment fragment = getFragment();
        if (fragment != null && fragment.isAdded()) {
            try {
                // The ClassCastException serves as the type test here.
                return (DetailView)fragment;
            } catch (ClassCastException ignore) {}

            FragmentActivity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                try {
                    return (DetailView)activity;
                } catch (ClassCastException ignore) {}
            }
        }
        return null;
    }
}
