/*
 * Builds its presenter and row adapter factory from the hosting Activity, then loads the channel
 * list itself and shows it as a single section of rows. createPresenter requires the app's
 * Activity type, registers the presenter with it, and starts loadBlockedMembers. The loader stores
 * the result in ChannelSnapshotCache, reads the channels back to build NotificationItemType rows,
 * and passes them to showRows, which wraps them in a RowAdapter and swaps it into the
 * RecyclerView. refresh only re-notifies the adapter that showRows installed.
 */
package ca.torvotix.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.service.ChannelInfo;
import ca.torvotix.chat.service.ChannelInfoCallbacks;
import ca.torvotix.chat.internal.ChatBlockedMembersMgmtPresenterImpl;
import ca.torvotix.chat.storage.ChannelSnapshotCache;
import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.moduledetails.ModuleDetailsView;
import ca.torvotix.modulesmanagement.internals.LayoutManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.notifications.types.NotificationItemType;
import ca.torvotix.ui.Activity;

import com.c.a.util.AppContext;

import java.util.ArrayList;
import java.util.List;

public class ChatBlockedMembersMgmtFragment extends BaseMvpFragment implements ModuleDetailsView {

    private RecyclerView recyclerView;
    /**
     * Supplies view holders to every RowAdapter built in showRows; it is assigned in
     * createPresenter.
     */
    private ViewHolderFactory adapter;

    private ChatDataStore dataStore;

    /**
     * The callback can arrive after the fragment is gone. The three checks drop the result unless
     * the fragment is still added to a live Activity that is not finishing.
     */
    private void loadBlockedMembers() {

        ChannelInfo.getInstance().loadChannels(new ChannelInfoCallbacks.Listener() {
            @Override
            public void onChannelsLoaded(final List<com.e.a.t> channels,
                                         final com.e.a.s e) {

                if (e == null) {
                    if (getActivity() == null) {
                        return;
                    }

                    if (getActivity().isFinishing()) {
                        return;
                    }

                    if ((!ChatBlockedMembersMgmtFragment.this.isAdded())) {
                        return;
                    }

                    // The fresh list is stored first, and the rows are then built from
                    // ChannelSnapshotCache.getChannels() rather than directly from the callback's
                    // list.
                    ChannelSnapshotCache.replaceSubscriptions(channels);
                    List<ListSection> rows = new ArrayList<>(1);
                    List<NotificationItemType> rowItems;
                    rowItems = new ArrayList<>();

                    for (CategorySource category : ChannelSnapshotCache
                            .getChannels()) {
                        rowItems.add(new NotificationItemType(category, true));
                    }

                     // An anonymous subclass with an instance initializer sets the section's
                     // fields: a visible header titled from the string resource, not collapsible,
                     // with dividers.
                     rows.add(new ListSection(rowItems) {
                        {
                            title = AppContext.appContext
                                    .getString(R.string.settings_blocked_members_group_label);
                            collapsible = false;
                            headerVisible = true;
                            dividerVisible = true;
                        }
                    });

                    // Relies on recyclerView having been assigned in onViewCreated.
                    showRows(rows);

                } else {
                    // Failures are only printed; the list keeps whatever it showed before.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Rejects any context that is not the app's Activity type, because the intent extras, the
     * layout inflater and presenter registration all come from it.
     */
    @Override
    protected Presenter createPresenter(Context context) {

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
        ChatBlockedMembersMgmtPresenterImpl presenter;
        presenter = new ChatBlockedMembersMgmtPresenterImpl(
                this,
                extras,
                moduleListBuilder,
                dataStore,
                new LayoutManager(context));

        // initializing view holder's adapter factory
        this.adapter = new DefaultAdapterFactory(
                new LayoutViewHolderFactory(activity.getLayoutInflater()),
                new BlockedMemberViewHolderFactory(activity.getLayoutInflater()));

        activity.registerPresenter(presenter);

        // Loading starts here, during presenter creation, and does not go through the presenter.
        this.loadBlockedMembers();

        return presenter;
    }

    @Override
    public void refresh() {
        // Re-notifies the current adapter without rebuilding the rows.
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Acts only when the host Activity is a click listener. The given listener is wrapped by
     * chainClickListener, and the result is attached to both header controls.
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

        // Every call installs a new RowAdapter instead of updating the old one. Passing false
        // keeps the existing item views instead of recycling them all at once.
        this.recyclerView.swapAdapter(rowAdapter, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params from the container are applied.
        return inflater.inflate(R.layout.push_notifications_fragment_layout, null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assigned after onCreateView; showRows and refresh both depend on it.
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }
}
