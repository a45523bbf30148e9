/*
 * Hosts the module-details list. createPresenter builds a ModuleDetailsPresenterImpl from the host
 * activity's intent extras and helper objects, and it stores the adapter factory that showRows
 * later hands to each new RowAdapter. The presenter then drives the view: showRows swaps in a
 * fresh adapter and refresh redraws the current one. recyclerView is set only in onViewCreated and
 * adapterFactory only in createPresenter, so both must run before showRows.
 */
package ca.torvotix.moduledetails.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.moduledetails.ModuleDetailsView;
import ca.torvotix.moduledetails.internals.ModuleDetailsPresenterImpl;
import ca.torvotix.modulesmanagement.internals.LayoutConfigStore;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.SettingsScreen;
import ca.torvotix.ui.Activity;

import java.util.List;

public class ModuleDetailsFragment
    extends BaseMvpFragment
    implements ModuleDetailsView {
  private RecyclerView recyclerView;
  private ViewHolderFactory adapterFactory;

  public ModuleDetailsFragment() {
  }

  @Override
  protected Presenter createPresenter(Context context) {
    // The presenter needs the host's intent extras and registration, so only a ca.torvotix.ui.Activity
    // can host this fragment.
    if (!(context instanceof ca.torvotix.ui.Activity))
      throw new IllegalArgumentException("Please check parameter @context");
    Activity activity = (Activity) context;
    // getExtras returns null when the intent has no extras, and the presenter receives that value
    // unchanged.
    Bundle extras = activity.getIntent().getExtras();
    ModuleListBuilder builder = new ModuleListBuilder(context);
    ModuleDetailsPresenterImpl presenter = new ModuleDetailsPresenterImpl(this, extras, builder,
        new LayoutConfigStore(context), new LayoutManager(context));
    LayoutViewHolderFactory viewHolderFactory = new LayoutViewHolderFactory(activity.getLayoutInflater());
    // Both factories use the activity's inflater; this combined factory is kept for every
    // RowAdapter that showRows creates.
    adapterFactory = new DefaultAdapterFactory(viewHolderFactory, new ModuleDetailsAdapterFactory(activity.getLayoutInflater()));
    // The presenter is registered with the host activity in every case except when the host is a
    // SettingsScreen.
    if (!(activity instanceof SettingsScreen))
      activity.registerPresenter(presenter);
    return presenter;
  }

  @Override
  public void refresh() {
    // Requires an adapter from an earlier showRows, because getAdapter returns null until one is
    // set.
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void setActionListener(View.OnClickListener listener) {
    // Nothing is wired unless the host activity is itself a click listener; the chained listener
    // then goes on both the left header button and the navigation header.
    if (getActivity() instanceof View.OnClickListener) {
      View.OnClickListener activity = (View.OnClickListener) getActivity();
      listener = chainClickListener(listener);
      setOnClickListenerById(R.id.header_button_left_id, listener);
      setOnClickListenerById(R.id.action_header_navigation_id, listener);
    }
  }

  @Override
  public void showRows(List<? extends ListSection> rows) {
    RowAdapter adapter = new RowAdapter(rows, adapterFactory);
    // Passing false means existing views are not force-recycled, so holders from the old adapter
    // can be rebound by the new one.
    recyclerView.swapAdapter(adapter, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // With a null root, the layout's own root layout parameters are not applied when it is
    // inflated.
    View view = inflater.inflate(R.layout.module_details_layout, null);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    setupDivider(recyclerView);
  }
}
