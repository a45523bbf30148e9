/*
 * Drives tablet module management, which always shows the "SidebarLayout" rows and offers only a
 * reorder mode; layout picks are ignored. reorderMode is the only saved state. Entering or leaving
 * reorder mode updates the view, pushes the flag to the rows from the last getLayout, and posts
 * EnterReorderEvent or ExitReorderEvent on the supplied bus. Reorder mode is left through
 * isSatisfied, either from back navigation or when a DisableReorderEvent arrives, and the stored
 * config is then reloaded.
 */
package ca.torvotix.modulesmanagement.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.DisableReorderEvent;
import ca.torvotix.common.events.EnterReorderEvent;
import ca.torvotix.common.events.ExitReorderEvent;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.modulesmanagement.ModuleManagementPresenter;
import ca.torvotix.modulesmanagement.ModuleManagementScreen2;
import ca.torvotix.modulesmanagement.items.ModuleItem;
import ca.torvotix.modulesmanagement.items.ModuleSlot;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ModuleManagementTabletPresenterImpl
    extends BasePresenter
    implements ModuleManagementPresenter {
  private static final String IS_REARRANGED_MODE = "IS_REARRANGED_MODE";

  private EventBus eventBus;

  private ModuleLayoutProvider layoutProvider;

  private ModuleManagementScreen2 managementView;

  private LayoutConfigStore settingsStore;

  private boolean reorderMode;

  public ModuleManagementTabletPresenterImpl(ModuleManagementScreen2 view, ModuleLayoutProvider provider, EventBus bus, LayoutConfigStore settingsStore) {
    this.managementView = view;
    this.layoutProvider = provider;
    this.eventBus = bus;
    this.settingsStore = settingsStore;
  }

  /**
   * Callers clear reorderMode first, so setEditMode switches the rows out of edit mode.
   */
  private void exitReorder() {
    managementView.onReorderStart();
    managementView.hideEditControls();
    layoutProvider.setEditMode(reorderMode);
    managementView.showSidebarContent();
    eventBus.post(new ExitReorderEvent());
  }

  /**
   * Called with reorderMode already true, so the rows enter edit mode.
   */
  private void enterReorder() {
    managementView.onReorderEnd();
    managementView.showContent();
    layoutProvider.setEditMode(reorderMode);
    managementView.showSidebarContent();
    eventBus.post(new EnterReorderEvent());
  }

  @Override
  public void saveState(Bundle bundle) {
    bundle.putBoolean(IS_REARRANGED_MODE, reorderMode);
  }

  @Override
  public void swap(ListRow moduleItem, ListRow other) {
    if ((moduleItem instanceof ModuleItem) && (other instanceof ModuleItem))
      ((ModuleItem) moduleItem).swapWith((ModuleItem) other);
  }

  @Override
  public void onValue(ModuleSlot value) {
  }

  @Override
  public boolean isSatisfied() {
    // Returns true only when it leaves reorder mode; reloadConfig runs after the view and
    // listeners have been told of the exit.
    if (reorderMode) {
      reorderMode = false;
      exitReorder();
      settingsStore.reloadConfig();
      return true;
    } else
      return false;
  }

  @Override
  public void restoreState(Bundle bundle) {
    reorderMode = bundle.getBoolean(IS_REARRANGED_MODE);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.table_reorder_button:
        reorderMode = true;
        enterReorder();
        break;
    }
  }

  @Subscribe
  public void onDisableReorder(DisableReorderEvent disableReorderEvent) {
    // Outside reorder mode this does nothing, because isSatisfied then only returns false.
    isSatisfied();
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
  public void onStart() {
    managementView.showGridContent();
    // The sidebar rows must be loaded before enterReorder, since setEditMode acts on the selection
    // that this getLayout call makes.
    managementView.onItemsChanged(layoutProvider.getLayout("SidebarLayout"));
    if (reorderMode)
      enterReorder();
    else
      managementView.onReorderStart();
    register();
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
  public void onStop() {
    // Sent on every stop, whether or not reorder mode was active.
    managementView.onReorderEnd();
    unregister();
  }
}
