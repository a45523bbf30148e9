/*
 * Runs the feed onboarding screen: a reorderable module list under an overlay view, with skip and
 * apply buttons that hand control to the onboarding presenter. The presenter pushes sections
 * through onItemsChanged, which swaps in a RowAdapter built from the layout and module holder
 * factories. showContent then enables drag reordering, with the presenter acting as the swap
 * handler. The accessibility helper created in onAttach is used in onViewCreated, onStart and
 * onClick. While the overlay is up the header is hidden from accessibility services, and tapping
 * the overlay removes it and exposes the header and list again.
 */
package ca.torvotix.modulesmanagement.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import ca.torvotix.Style;
import ca.torvotix.common.AccessibilityHelper;
import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.helpers.RowHolder;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.Swapper;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.modulesmanagement.ModuleManagementView;
import ca.torvotix.modulesmanagement.ModulesManagementOnBoardingPresenter;
import ca.torvotix.modulesmanagement.internals.LayoutConfigStore;
import ca.torvotix.modulesmanagement.internals.ModuleLayoutProvider;
import ca.torvotix.modulesmanagement.internals.ModulesManagementOnBoardingPresenterImpl;
import ca.torvotix.modulesmanagement.ui.ModuleViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FeedOnBoardingFragment
  extends BaseMvpFragment
  implements View.OnClickListener, ModuleManagementView {
  /**
   * Overlay shown until it is tapped; this fragment is its click listener.
   */
  private ConstraintLayout shadowContainer;
  private RecyclerView recyclerView;
  /**
   * Holder factory combining layout and module holders; each new RowAdapter is built with it.
   */
  private ViewHolderFactory adapter;
  private ItemTouchHelper itemTouchHelper;
  private AccessibilityHelper accessibilityHelper;

  private void setupButtons(View view) {
    Button btnSkip = (Button) view.findViewById(R.id.btnSkipDone);

    Button btnConfigure = (Button) view.findViewById(R.id.btnConfigure);
    // Only the apply button gets the theme tint; the skip button keeps its default look.
    ThemeTintUtils.tintButtonWithTheme(btnConfigure);
    btnConfigure.setText(R.string.feed_on_boarding_apply_button_text);

    btnSkip.setOnClickListener(this);
    btnConfigure.setOnClickListener(this);
  }

  private void setupAccessibility() {
    View root = getView();
    if (root == null) return;

    // Undoes the hiding done in onViewCreated, then marks the list and frame as important so
    // screen readers reach them.
    this.accessibilityHelper.showChildrenForAccessibility((ViewGroup) root.findViewById(R.id.header_id));

    View recyclerView = root.findViewById(R.id.recyclerView);

    recyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

    View frameLayout = root.findViewById(R.id.frameLayout);

    frameLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  @Override
  protected Presenter createPresenter(Context context) {
    return buildPresenter(context);
  }

  @Override
  public void showContent() {
    // Expects onItemsChanged to have installed a RowAdapter already, and the presenter to
    // implement Swapper so that drags are passed to it.
    RowHolder callback = new RowHolder((RowAdapter) this.recyclerView.getAdapter(), (Swapper) this.presenter);
    this.itemTouchHelper = new ItemTouchHelper(callback);
    this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
  }

  @Override
  public void onItemsChanged(final List<? extends ListSection> data) {
    RowAdapter mAdapter = new RowAdapter(data, this.adapter);
    this.recyclerView.swapAdapter(mAdapter, false);
  }

  @Override
  public void setTitle(int titleResId) {
    ((TextView) getView().findViewById(R.id.header_title_id)).setText(titleResId);
    TextView tv = (TextView) getView().findViewById(R.id.header_title_id);
    tv.setTextColor(Style.getTextBannerColor(getActivity()));
    // The content description joins the title with the talkback heading string, separated as
    // shown.
    String label = getString(titleResId) + " ? " + getString(R.string.global_module_heading_talkback_content_desc);
    tv.setContentDescription(label);
  }

  /**
   * Wires the onboarding presenter with a layout provider, a config store and the default
   * EventBus, and stores it in presenter before returning it.
   */
  protected ModulesManagementOnBoardingPresenter buildPresenter(Context context) {
    this.presenter = new ModulesManagementOnBoardingPresenterImpl(this, new ModuleLayoutProvider(new ModuleListBuilder(getContext()), getContext()), new LayoutConfigStore(context), EventBus.getDefault());
    return (ModulesManagementOnBoardingPresenter) this.presenter;
  }

  @Override
  public void hideEditControls() {
    // Drag reordering is detached only if showContent created the helper.
    if(itemTouchHelper != null) {
      itemTouchHelper.attachToRecyclerView(null);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.accessibilityHelper = new AccessibilityHelper(context);
  }

  @Override
  public void onClick(View view) {
    // Skip and apply go to the presenter; any other registered view, which here is only the
    // overlay, dismisses the overlay.
    if (view.getId() == R.id.btnSkipDone) {
      ((ModulesManagementOnBoardingPresenter) this.presenter).skipOnBoarding();
      return;
    }

    if (view.getId() == R.id.btnConfigure) {
      ((ModulesManagementOnBoardingPresenter) this.presenter).finishOnBoarding();
      return;
    }

    shadowContainer.setVisibility(View.GONE);

    // Accessibility is restored only when a service is running, which matches the hiding done at
    // view creation.
    if (this.accessibilityHelper.isAccessibilityEnabled()) {
      setupAccessibility();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.feed_onboarding_module_management, container, false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // With accessibility on, focus is sent to the overlay so a screen reader starts there.
    if (this.accessibilityHelper.isAccessibilityEnabled()) {
      this.shadowContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
      this.shadowContainer.setFocusable(true);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    shadowContainer = (ConstraintLayout) view.findViewById(R.id.shadow_container);
    shadowContainer.setOnClickListener(this);

    this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

    setupButtons(view);

    adapter = new DefaultAdapterFactory(new LayoutViewHolderFactory(getActivity().getLayoutInflater()), new ModuleViewHolderFactory(getActivity().getLayoutInflater()));
    setupDivider(recyclerView);

    // Header children stay hidden while the overlay shows; setupAccessibility reveals them after
    // the overlay is tapped.
    if (this.accessibilityHelper.isAccessibilityEnabled()) {
      this.accessibilityHelper.hideChildrenFromAccessibility((ViewGroup) view.findViewById(R.id.header_id));
    }
  }
}
