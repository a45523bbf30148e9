/*
 * Drives the phone module-management screen. The user can pick a layout and enter a rearrange mode
 * for moving modules; on leaving, the chosen layout is saved and applied and an activity result is
 * set. initialLayout, selectedLayout and rearrangeMode survive recreation through the Bundle, but
 * modulesMoved does not. onStart registers, shows the layout options or the grid, and replays
 * rearrange mode; onResume reloads the rows for selectedLayout. isSatisfied handles back and
 * header navigation: it first leaves rearrange mode, and on a later call it saves changes.
 */
package ca.torvotix.modulesmanagement.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.modulesmanagement.ModuleManagementPresenter;
import ca.torvotix.modulesmanagement.ModuleManagementScreen2;
import ca.torvotix.modulesmanagement.items.ModuleItem;
import ca.torvotix.modulesmanagement.items.ModuleSlot;
import ca.torvotix.modulesmanagement.ui.ModuleManagementChildViewHolder;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.ModuleManagementDetailScreen;
import ca.torvotix.ui.Activity;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ModuleManagementPhonePresenterImpl
    extends BasePresenter
    implements ModuleManagementPresenter {
  private static final String INITIAL_LAYOUT_BUNDLE_KEY = "INITIAL_LAYOUT_BUNDLE_KEY";

  private static final String SELECTED_LAYOUT_BUNDLE_KEY = "SELECTED_LAYOUT_BUNDLE_KEY";

  private static final String CURRENT_MODE_IS_REARRANGE = "CURRENT_MODE_IS_REARRANGE";

  private Activity activity;

  /**
   * Set by every swap call, even one whose rows are not ModuleItems, and never reset.
   */
  private boolean modulesMoved;

  private ModuleManagementScreen2 managementView;

  private LayoutManager layoutManager;

  private ModuleLayoutProvider layoutProvider;

  private LayoutConfigStore settingsStore;

  /**
   * Layout in use when the screen first started; restoreState yields an empty string when nothing
   * was saved, which makes onStart read it again.
   */
  private String initialLayout;

  private boolean rearrangeMode;

  private String selectedLayout;

  public ModuleManagementPhonePresenterImpl(Activity activity, ModuleManagementScreen2 view, LayoutManager layoutManager, ModuleLayoutProvider provider, LayoutConfigStore settingsStore) {
    this.activity = activity;
    this.managementView = view;
    this.layoutManager = layoutManager;
    this.layoutProvider = provider;
    this.settingsStore = settingsStore;
  }

  private void setActivityResult(int result) {
    activity.setResult(result);
  }

  /**
   * Both fields are at least an empty string after onStart or restoreState, so equals has a
   * receiver.
   */
  private boolean hasLayoutChanged() {
    return !initialLayout.equals(selectedLayout);
  }

  /**
   * Exit path from rearrange mode: callers clear rearrangeMode first, so refreshLayoutViews
   * switches edit mode off on the current rows. The reorder hint appears only when the user may
   * override the layout.
   */
  private void showRearrangeScreen() {
    refreshLayoutViews();
    managementView.onReorderStart();
    managementView.hideEditControls();
    managementView.setTitle(R.string.module_management);
    managementView.refreshList();
    if (layoutManager.isUserLayoutOverride())
      managementView.showReorderHint();
  }

  private void refreshLayoutViews() {
    layoutProvider.setEditMode(rearrangeMode);
    managementView.showSidebarContent();
  }

  /**
   * Entry path: rearrangeMode is already true, so refreshLayoutViews turns edit mode on. Making
   * this presenter the header click listener routes the header buttons back into onClick.
   */
  private void startRearrange() {
    if (layoutManager.isUserLayoutOverride())
      managementView.showGridContent();
    managementView.onReorderEnd();
    managementView.showContent();
    managementView.setTitle(R.string.module_management_order);
    managementView.setHeaderClickListener(this);
    refreshLayoutViews();
  }

  @Override
  public void saveState(Bundle bundle) {
    bundle.putString(INITIAL_LAYOUT_BUNDLE_KEY, initialLayout);
    bundle.putString(SELECTED_LAYOUT_BUNDLE_KEY, selectedLayout);
    bundle.putBoolean(CURRENT_MODE_IS_REARRANGE, rearrangeMode);
  }

  @Override
  public void swap(ListRow moduleItem, ListRow other) {
    // Marked before the type check, so a swap involving non-module rows still counts as a move.
    modulesMoved = true;
    if ((moduleItem instanceof ModuleItem) && (other instanceof ModuleItem))
      ((ModuleItem) moduleItem).swapWith((ModuleItem) other);
  }

  @Override
  public void onValue(ModuleSlot value) {
    // The slot is turned into a layout name; rows are rebuilt only when that name differs from the
    // current selection. For example, a selection of "GridLayout" and a slot that maps to
    // "ListLayout" updates both fields and reloads the rows.
    String newLayoutName = layoutManager.getLayoutName(value);
    if (!selectedLayout.equals(newLayoutName)) {
      selectedLayout = newLayoutName;
      // Mirrors the pick globally while this screen is open; onDestroy clears it.
      AppState.currentLayout = selectedLayout;
      managementView.onItemsChanged(layoutProvider.getLayout(selectedLayout));
    }
  }

  /**
   * Returns true only when the call was used to leave rearrange mode. Otherwise it returns false,
   * after saving when needed. For example, initialLayout "GridLayout" with selectedLayout
   * "ListLayout" saves and applies "ListLayout" and sets result 20022, while an unchanged layout
   * with moved modules sets 40044.
   */
  @Override
  public boolean isSatisfied() {
    if (rearrangeMode) {
      rearrangeMode = false;
      showRearrangeScreen();
      return true;
    } else {
      boolean layoutChanged = hasLayoutChanged();
      if (layoutChanged || modulesMoved) {
        // The layout is saved before it is applied, and this runs only when something changed.
        settingsStore.saveLayout(selectedLayout);
        settingsStore.applyLayout(selectedLayout);
        setActivityResult((layoutChanged ? 20022 : 40044));
        return false;
      } else
        return false;
    }
  }

  @Override
  public void restoreState(Bundle bundle) {
    initialLayout = bundle.getString(INITIAL_LAYOUT_BUNDLE_KEY, "");
    selectedLayout = bundle.getString(SELECTED_LAYOUT_BUNDLE_KEY, "");
    // A missing key reads as false, so a fresh bundle starts outside rearrange mode.
    rearrangeMode = bundle.getBoolean(CURRENT_MODE_IS_REARRANGE);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rerrange_button:
        rearrangeMode = true;
        startRearrange();
        break;
      case R.id.action_header_navigation_id:
      case R.id.header_button_left_id:
        // The result is ignored here; the call's side effects (leaving rearrange mode or saving)
        // are what matter.
        isSatisfied();
        break;
    }
  }

  @Override
  public void onDestroy() {
    managementView = null;
    // Clears the value that onValue published while this screen was open.
    AppState.currentLayout = null;
  }

  @Subscribe
  public void onModelClickEvent(ModuleManagementChildViewHolder.ModuleSelectedEvent moduleSelectedEvent) {
    Intent intent = new Intent(activity, ModuleManagementDetailScreen.class);
    // The detail screen receives both the module's details and its id, and then the activity is
    // told to finish module selection.
    intent.putExtra("MODULE_DETAILS_KEY", moduleSelectedEvent.module.module.getDetails());
    intent.putExtra(ModuleManagementDetailScreen.EXTRA_MODULE_ID, moduleSelectedEvent.module.module.getId());
    activity.startActivity(intent);
    activity.finishModuleSelection();
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
  public void onResume() {
    // The rows are rebuilt through the provider on every resume, so the current selectedLayout is
    // always reflected.
    managementView.onItemsChanged(layoutProvider.getLayout(selectedLayout));
    // The reloaded rows start out of edit mode; they are put back in it while rearranging.
    if (rearrangeMode)
      layoutProvider.setEditMode(true);
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
  public void onStart() {
    register();
    managementView.onReorderStart();
    // Only the first start reads the current layout; values from restoreState are kept.
    if (TextUtils.isEmpty(initialLayout)) {
      initialLayout = layoutManager.getCurrentLayout();
      selectedLayout = initialLayout;
    }
    if (layoutManager.isUserLayoutOverride()) {
      List<ModuleSlot> layouts = layoutManager.getLayouts();
      managementView.showLayoutOptions(layouts);
      // Maps the selected name back to its slot so the matching option can be shown as selected.
      ModuleSlot currentLayout = layoutManager.findLayout(layouts, selectedLayout);
      managementView.selectLayout(currentLayout);
    } else
      managementView.showGridContent();
    // Re-enters rearrange mode restored by restoreState, loading the rows first so that
    // setEditMode has a layout to act on.
    if (rearrangeMode) {
      managementView.onItemsChanged(layoutProvider.getLayout(selectedLayout));
      startRearrange();
    }
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
  public void onStop() {
    // Edit controls are hidden while rearranging, before unregistering.
    if (rearrangeMode)
      managementView.hideEditControls();
    unregister();
  }
}
