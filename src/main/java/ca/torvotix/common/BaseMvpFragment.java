/*
 * Base fragment that creates its presenter in onAttach, registers it as a lifecycle observer and
 * passes saved-state bundles to it. It also offers helpers for RecyclerView setup and for views
 * owned by the host activity. onAttach must run before onActivityCreated and onSaveInstanceState,
 * since both use the presenter it sets. The view helpers go through getActivity, so the fragment
 * must be attached when they are called.
 */
package ca.torvotix.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import ca.torvotix.common.events.ApplyEvent;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.decoration.ItemDividerDecoration;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public abstract class BaseMvpFragment<T extends Presenter> extends Fragment {

  /**
   * Null until onAttach; assigned again on every attach.
   */
  protected T presenter;

  protected void setOnClickListenerById(int id, View.OnClickListener listener) {
    View view = findActivityView(id);
    if (view != null) {
      view.setOnClickListener(listener);
    }
  }

  protected void setupDivider(RecyclerView recyclerView) {
    //itemDecorator
    RecyclerView.ItemDecoration itemDecoration =
        new ItemDividerDecoration.Builder(getActivity())
            .setDrawable(R.drawable.module_management_divider)
            .build();
    recyclerView.addItemDecoration(itemDecoration);
  }

  protected void setupAdapter(List<ListSection> data, ViewHolderFactory viewHolderFactory,
      RecyclerView recyclerView) {
    RowAdapter adapter = new RowAdapter(data, viewHolderFactory);
    // Passing false leaves existing item views in place instead of recycling them all at once.
    recyclerView.swapAdapter(adapter,false);
  }

  protected abstract T createPresenter(Context context);

  protected View.OnClickListener chainClickListener(final View.OnClickListener listener) {
    // The cast throws ClassCastException unless the host activity implements View.OnClickListener.
    // The activity is captured when the listener is built, not when it is clicked.
    final View.OnClickListener activityListener = (View.OnClickListener) getActivity();
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // execute the listener first
        listener.onClick(view);

        // then notify the activity
        activityListener.onClick(view);
      }
    };
  }

  protected View findActivityView(int id) {
    return getActivity().findViewById(id);
  }

  protected void setupBottomButtons() {
    final FragmentActivity activity = getActivity();
    // If bottomButtons is present, the layout must also contain btnSkipDone and btnConfigure,
    // because both are used without a null check.
    View buttonsWrapperView = activity.findViewById(R.id.bottomButtons);
    if (buttonsWrapperView != null) {
      buttonsWrapperView.setVisibility(View.VISIBLE);
      activity.findViewById(R.id.btnSkipDone).setVisibility(View.GONE);
      final Button btnConfigure = activity.findViewById(R.id.btnConfigure);
      ThemeTintUtils.tintButtonWithTheme(btnConfigure);
      btnConfigure.setText(R.string.multi_campus_apply_button_text);
      btnConfigure.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          btnConfigure.setClickable(false);
          // The back press is skipped when the activity is already finishing, but the ApplyEvent
          // is still posted. It carries the activity's canonical class name.
          if (!activity.isFinishing()) {
            activity.onBackPressed();
          }
          // notify listening activities
          EventBus.getDefault().post(new ApplyEvent(activity.getClass().getCanonicalName()));
          btnConfigure.setClickable(true);
        }
      });
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A bundle exists only when the fragment is being recreated, so a fresh start restores
    // nothing.
    if (savedInstanceState != null) {
      presenter.restoreState(savedInstanceState);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    presenter = createPresenter(context);
    getLifecycle().addObserver(presenter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The observer is removed, but the presenter field keeps its reference.
    getLifecycle().removeObserver(presenter);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    presenter.saveState(outState);
  }
}
