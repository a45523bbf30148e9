/*
 * Acts as the list view for a ChatNotificationsPresenter. The presenter pushes row sections
 * through onItemsChanged and signals its state through showLoading, hideLoading, refresh and
 * showError. createPresenter builds the row adapter factory and a ChatDataStore, then passes the
 * hosting screen, which must be a ChatNotificationManagementScreen. refresh reveals the bottom
 * button bar and binds its controls to onClick, which maps apply to loadNotifications and delete
 * to markAllRead. onPause clears the data store while NotificationActionCache reports an active
 * action.
 */
package ca.torvotix.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.internal.ChatNotificationsPresenter;
import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.NotificationsPresenter;
import ca.torvotix.notifications.ui.NotificationItemViewHolderFactory;
import ca.torvotix.ui.Activity;
import ca.torvotix.widgets.DialogFactory;

import java.util.List;

public class ChatNotificationsManagementFragment extends BaseMvpFragment implements NotificationsListView {

    private RecyclerView recyclerView;
    private ViewHolderFactory adapter;
    private View bottomButtons;
    private ChatDataStore dataStore;

    /**
     * Each action has an icon and a text view. Both ids are bound so that either one reaches the
     * same branch in onClick. This needs bottomButtons from onViewCreated.
     */
    private void bindActionButtons() {
        int[] ids = {
                R.id.delete_action, R.id.delete_action_text,
                R.id.apply_action, R.id.apply_action_text
        };

        for (int id : ids) {
            this.bottomButtons.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected Presenter createPresenter(Context context) {

        return createNotificationsPresenter(context);
    }

    @Override
    public void showLoading() {
        // The loading state opens a dialog asking the user to enable notification settings in the
        // system menu. Each call creates and shows a new dialog.
        DialogFactory.create(getActivity(),
                "Please enable notifications settings from system menu.")
                .show();
    }

    @Override
    public void onItemsChanged(List<? extends ListSection> rows) {
        // row adapter for populating items
        RowAdapter rowAdapter = new RowAdapter(rows, this.adapter);

        // Replaces the whole adapter on every update instead of notifying the previous one.
        this.recyclerView.swapAdapter(rowAdapter, false);
    }

    /**
     * adapter is set only when the context is the app's Activity type. For a context of any other
     * class, the cast to ChatNotificationManagementScreen below throws ClassCastException.
     */
    protected NotificationsPresenter createNotificationsPresenter(Context context) {

        // initializing presenter object
        ChatNotificationsPresenter presenter;
        if (context instanceof Activity) {
            // initializing view holder's adapter factory
            Activity activity = (Activity) context;
            this.adapter = new DefaultAdapterFactory(
                    new LayoutViewHolderFactory(activity.getLayoutInflater()),
                    new NotificationItemViewHolderFactory(activity.getLayoutInflater())
            );
        }

        this.dataStore = new ChatDataStore(context);

        presenter = new ChatNotificationsPresenter(this,
                (ChatNotificationManagementScreen) context, this.dataStore);

        return presenter;
    }

    @Override
    public void hideLoading() {
        // Ending the loading state only adds the list divider through the base class.
        setupDivider(this.recyclerView);
    }

    @Override
    public void refresh() {
        // setOnClickListener replaces any earlier listener, so binding again on each refresh still
        // leaves one listener per control.
        this.bottomButtons.setVisibility(View.VISIBLE);
        bindActionButtons();
    }

    @Override
    public void showError() {
        // Hides a view in the Activity's layout, not in the fragment's own view.
        getActivity().findViewById(R.id.tvDone).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        int viewID = v.getId();
        // Uses the presenter field from the base class, which holds what createPresenter returned.
        // Ids other than the four bound ones fall through with no action.
        switch (viewID) {
            case R.id.apply_action:
            case R.id.apply_action_text:
                ((NotificationsPresenter) this.presenter).loadNotifications();
                break;

            case R.id.delete_action:
            case R.id.delete_action_text:
                ((NotificationsPresenter) this.presenter).markAllRead();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params from the container are applied.
        return inflater.inflate(R.layout.push_notifications_fragment_layout, null);
    }

    @Override
    public void onPause() {
        // The store is cleared only while some notification action is active; otherwise it is kept
        // across pauses.
        if (NotificationActionCache.isAnyActive()) {
            this.dataStore.clear();
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        bottomButtons = view.findViewById(R.id.bottom_buttons_container);

        // The apply icon is tinted to the theme once, when the view is created.
        final ImageView imageView = (ImageView) bottomButtons
                .findViewById(R.id.apply_action);
        ThemeTintUtils.tintImageWithTheme(imageView);
    }
}
