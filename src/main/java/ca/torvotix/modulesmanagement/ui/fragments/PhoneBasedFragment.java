/*
 * Hosts the module-management screen: a row of layout buttons above a reorderable module list,
 * driven by a presenter whose kind depends on the host activity. For ModuleManagementScreen hosts,
 * buildPresenter picks a phone presenter with a header rearrange button. For SettingsScreen hosts
 * it picks a tablet presenter with a table reorder button. Either way it registers the presenter
 * as a condition on the activity until onDestroy removes it. Through casts the presenter also
 * serves as click listener, layout-button value listener and drag swap handler. It drives the view
 * by replacing list sections, switching between hint and grid modes and toggling reorder mode.
 */
package ca.torvotix.modulesmanagement.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.decoration.ItemDividerDecoration;
import ca.torvotix.common.decorations.ItemDividerFilter;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.helpers.RowHolder;
import ca.torvotix.common.interfaces.Condition;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.Swapper;
import ca.torvotix.common.interfaces.ValueListener;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.modulesmanagement.ModuleManagementPresenter;
import ca.torvotix.modulesmanagement.ModuleManagementScreen2;
import ca.torvotix.modulesmanagement.ReorderModeListener;
import ca.torvotix.modulesmanagement.internals.LayoutConfigStore;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.modulesmanagement.internals.ModuleLayoutProvider;
import ca.torvotix.modulesmanagement.internals.ModuleManagementPhonePresenterImpl;
import ca.torvotix.modulesmanagement.internals.ModuleManagementTabletPresenterImpl;
import ca.torvotix.modulesmanagement.items.ModuleSlot;
import ca.torvotix.modulesmanagement.ui.ModuleViewHolderFactory;
import ca.torvotix.modulesmanagement.ui.RearrangeHeaderButton;
import ca.torvotix.modulesmanagement.ui.TableReorderButton;
import ca.torvotix.modulesmanagement.ui.customviews.ModulesManagementButtonsCoordinator;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.ModuleManagementScreen;
import ca.torvotix.naitmobileprod.ui.SettingsScreen;
import ca.torvotix.ui.Activity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PhoneBasedFragment extends BaseMvpFragment implements ModuleManagementScreen2 {
  private ModulesManagementButtonsCoordinator coordinator;
  private RecyclerView recyclerView;
  private ViewHolderFactory adapter;
  /**
   * Chosen together with the presenter in buildPresenter; reorder start and end are forwarded to
   * it.
   */
  private ReorderModeListener buttonController;
  /**
   * Created in showContent, which must run before hideEditControls uses it.
   */
  private ItemTouchHelper dragHelper;

  private void initAdapter(Activity activity) {
    this.adapter = new DefaultAdapterFactory(new LayoutViewHolderFactory(activity.getLayoutInflater()), new ModuleViewHolderFactory(activity.getLayoutInflater()));
  }

  private void scrollToTop() {
    // Does nothing before the view is created; otherwise it jumps straight to the first row.
    if (recyclerView != null) recyclerView.getLayoutManager().scrollToPosition(0);
  }

  @Override
  protected Presenter createPresenter(Context context) {
    return buildPresenter(context);
  }

  @Override
  public void showContent() {
    // Drag callbacks act on the current RowAdapter and report swaps to the presenter, which must
    // implement Swapper.
    RowHolder callback = new RowHolder((RowAdapter) this.recyclerView.getAdapter(), (Swapper) this.presenter);
    this.dragHelper = new ItemTouchHelper(callback);
    this.dragHelper.attachToRecyclerView(this.recyclerView);
  }

  @Override
  protected void setupDivider(RecyclerView recyclerView) {
    // No divider below the rows at positions 1 and 3
    recyclerView.addItemDecoration(new ItemDividerDecoration.Builder(getActivity())
        .setDrawable(R.drawable.module_management_divider)
        .setFilter(new ItemDividerFilter() {
          @Override
          public boolean isDividerShown(View child, int adapterPosition) {
            return adapterPosition != 1 && adapterPosition != 3;
          }
        })
        .build());
  }

  @Override
  public void setHeaderClickListener(View.OnClickListener listener) {
    setOnClickListenerById(R.id.header_button_left_id, listener);
    setOnClickListenerById(R.id.action_header_navigation_id, listener);
  }

  @Override
  public void selectLayout(ModuleSlot slot) {
    // Null slots are ignored. Otherwise the coordinator checks the matching button and, through
    // its click path, reports the slot back to the presenter as its listener.
    if (slot != null)
      coordinator.setChecked(slot);
  }

  @Override
  public void onItemsChanged(List<? extends ListSection> data) {
    RowAdapter rowAdapter = new RowAdapter(data, this.adapter);
    recyclerView.swapAdapter(rowAdapter, false);
    // Each new list starts scrolled to the top.
    scrollToTop();
  }

  @Override
  public void setTitle(int titleResId) {
    ((TextView) getActivity().findViewById(R.id.header_title_id)).setText(titleResId);
  }

  protected ModuleManagementPresenter buildPresenter(Context context) {
    ModuleListBuilder builder = new ModuleListBuilder(context);
    LayoutConfigStore store = new LayoutConfigStore(context);

    // The host's screen type decides the presenter and the reorder button: the phone pairing gets
    // a layout manager and the activity, while the tablet pairing gets the default EventBus.
    if (context instanceof ModuleManagementScreen) {
      Activity activity = (Activity) context;
      initAdapter(activity);

      this.presenter = new ModuleManagementPhonePresenterImpl(activity,
          this,
          new LayoutManager(context),
          new ModuleLayoutProvider(builder, activity),
          store);
      // The presenter doubles as the reorder button's click listener.
      this.buttonController = new RearrangeHeaderButton(activity, (View.OnClickListener) presenter);
    } else if (context instanceof SettingsScreen) {
      Activity activity = (Activity) context;
      initAdapter(activity);

      this.presenter = new ModuleManagementTabletPresenterImpl(this,
          new ModuleLayoutProvider(new ModuleListBuilder(context), context),
          EventBus.getDefault(),
          store);
      this.buttonController = new TableReorderButton(activity, (View.OnClickListener) presenter);
    }

    ((Activity) context).addCondition((Condition) presenter);
    return (ModuleManagementPresenter) presenter;
  }

  @Override
  public void hideEditControls() {
    dragHelper.attachToRecyclerView(null);
  }

  @Override
  public void showLayoutOptions(List<ModuleSlot> slots) {
    coordinator.setModules(slots);
  }

  @Override
  public void showReorderHint() {
    // The layout buttons appear with the hint and disappear in grid mode; both modes scroll to the
    // top.
    coordinator.setVisibility(View.VISIBLE);
    scrollToTop();
  }

  @Override
  public void showGridContent() {
    coordinator.setVisibility(View.GONE);
    scrollToTop();
  }

  @Override
  public void refreshList() {
    // Hands the header buttons back to the host activity when it can handle clicks, replacing
    // listeners set by setHeaderClickListener; the list itself is not touched.
    if (getActivity() instanceof View.OnClickListener) {
      final View.OnClickListener clickListener = (View.OnClickListener) getActivity();
      setOnClickListenerById(R.id.header_button_left_id, clickListener);
      setOnClickListenerById(R.id.action_header_navigation_id, clickListener);
    }
  }

  @Override
  public void showSidebarContent() {
    // Rebinds every row of the current adapter in place, without replacing data or scrolling.
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onReorderStart() {
    buttonController.onReorderStart();
  }

  @Override
  public void onReorderEnd() {
    buttonController.onReorderEnd();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent; the coordinator and list are found here so that presenter
    // callbacks can reach them.
    View root = inflater.inflate(R.layout.module_management_fragment_phone_based, null);

    this.coordinator = (ModulesManagementButtonsCoordinator) root.findViewById(R.id.modulesManagementButtonsCoordinator);
    // Reads presenter at view creation, so the presenter must be built before this; a null
    // listener only means taps go unreported.
    this.coordinator.setListener((ValueListener) this.presenter);

    this.recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

    setupDivider(recyclerView);
    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes the condition only when a presenter was built, mirroring addCondition in
    // buildPresenter.
    if (this.presenter != null)
      ((Activity) getActivity()).removeCondition((Condition) this.presenter);
  }
}
