/*
 * Serves as the ModuleDetailsView for a ChatHiddenChannelMgmtPresenterImpl. createPresenter
 * requires the app's Activity type. It builds a ChatDataStore, a ModuleListBuilder, a
 * LayoutManager and the row adapter factory, then registers the presenter with the Activity. From
 * then on, the presenter drives the list through showRows and refresh, and onPause releases the
 * data store.
 */
package ca.torvotix.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.internal.ChatHiddenChannelMgmtPresenterImpl;
import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.moduledetails.ModuleDetailsView;
import ca.torvotix.notifications.ui.NotificationsViewHolderFactory;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

import java.util.List;

public class ChatHiddenChannelMgmtFragment extends BaseMvpFragment implements ModuleDetailsView {

    private RecyclerView recyclerView;
    /**
     * Supplies NotificationsViewHolderFactory holders, together with layout holders, to each
     * RowAdapter built in showRows.
     */
    private ViewHolderFactory adapter;

    private ChatDataStore dataStore;

    @Override
    protected Presenter createPresenter(Context context) {

        // Thrown before any field is set, so a wrong context leaves dataStore and adapter
        // unassigned.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Please check parameter @context");
        }

        // initializing presenter object
        Activity activity = (Activity) context;
        // getExtras returns null when the intent carried no extras; the value is passed to the
        // presenter as is.
        Bundle extras = activity.getIntent().getExtras();

        this.dataStore = new ChatDataStore(context);

        ModuleListBuilder moduleListBuilder = new ModuleListBuilder(context);
        ChatHiddenChannelMgmtPresenterImpl presenter;
        presenter = new ChatHiddenChannelMgmtPresenterImpl(
                this,
                extras,
                moduleListBuilder,
                dataStore,
                new LayoutManager(context));

        // initializing view holder's adapter factory
        this.adapter = new DefaultAdapterFactory(
                new LayoutViewHolderFactory(activity.getLayoutInflater()),
                new NotificationsViewHolderFactory(activity.getLayoutInflater()));

        // Registration comes last, after the data store and the adapter factory exist.
        activity.registerPresenter(presenter);

        return presenter;
    }

    @Override
    public void refresh() {
        // Re-notifies the adapter last installed by showRows; the rows themselves are not rebuilt.
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Acts only when the host Activity is a click listener. The wrapped listener goes on both
     * header controls.
     */
    @Override
    public void setActionListener(final View.OnClickListener listener) {
        if (getActivity() instanceof View.OnClickListener) {
            View.OnClickListener activityListener = (View.OnClickListener) getActivity();
            View.OnClickListener mainListener = chainClickListener(listener);

            // sets action listener to view for handling click operation
            setOnClickListenerById(R.id.header_button_left_id, mainListener);
            setOnClickListenerById(R.id.action_header_navigation_id, mainListener);
        }
    }

    @Override
    public void showRows(List<? extends ListSection> rows) {

        // row adapter for populating items
        RowAdapter rowAdapter = new RowAdapter(rows, this.adapter);

        // Each call installs a new RowAdapter. Passing false keeps the existing item views instead
        // of recycling them all at once.
        this.recyclerView.swapAdapter(rowAdapter, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.push_notifications_fragment_layout, null);
    }

    @Override
    public void onPause() {
        // The null check covers a pause before createPresenter has assigned the store. Here the
        // store is released rather than cleared.
        if (this.dataStore != null)
            this.dataStore.release();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assigned after onCreateView; showRows and refresh both depend on it.
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }
}
