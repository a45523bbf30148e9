/*
 * Shows the notification settings as sections in a RecyclerView and serves as
 * NotificationsListView for whichever presenter buildPresenter picks. The presenter type and
 * selected category come from the activity intent extras, then the fragment arguments, then
 * defaults. Type 2 on a matching management screen gives a local presenter, phone or tablet, and
 * anything else gives the push presenter. The apply and delete buttons call the presenter's
 * loadNotifications and markAllRead. The view callbacks act as follows: showLoading shows a
 * dialog, showError hides the done button, hideLoading sets the divider and refresh shows the
 * buttons.
 */
package ca.torvotix.notifications.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.DefaultAdapterFactory;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.NotificationActionCache;
import ca.torvotix.common.helpers.RowAdapter;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.email.view.ManageViewHolderFactory;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.NotificationManagementScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletActionNotificationScreen;
import ca.torvotix.notifications.NotificationsListView;
import ca.torvotix.notifications.NotificationsPresenter;
import ca.torvotix.notifications.internals.LocalNotificationsPresenter;
import ca.torvotix.notifications.internals.LocalTabletNotificationsPresenter;
import ca.torvotix.notifications.internals.NotificationSettingsNavigator;
import ca.torvotix.notifications.internals.PushPhoneBaseNotificationsPresenter;
import ca.torvotix.notifications.push.PushRegistrationManager;
import ca.torvotix.ui.Activity;
import ca.torvotix.widgets.DialogFactory;

import java.util.List;

public class NotificationsManagementFragment extends BaseMvpFragment implements NotificationsListView {
    /**
     * Assigned in buildPresenter only when the context is an Activity.
     */
    private ViewHolderFactory viewHolderFactory;
    private View bottomButtons;
    private RecyclerView recyclerView;
    /**
     * Non-null once buildPresenter has run; compared against section titles in onItemsChanged.
     */
    private String category;
    private PushRegistrationManager notificationSettings;

    /**
     * Both the image and the text view of each action get this fragment as click listener;
     * repeated on every refresh, which just sets the same listener again.
     */
    private void bindButtons() {
        int[] actionIds = {
                R.id.delete_action, R.id.delete_action_text,
                R.id.apply_action, R.id.apply_action_text
        };

        for (int i = 0; i < actionIds.length; i++) {
            View view = bottomButtons.findViewById(actionIds[i]);
            view.setOnClickListener(this);
        }
    }

    @Override
    protected Presenter createPresenter(Context context) {
        return buildPresenter(context);
    }

    @Override
    public void showLoading() {
        // Called by the push presenter when the system settings screen could not be opened.
        DialogFactory.createDialog(getActivity(), "Please enable notifications settings from system menu.").show();
    }

    @Override
    public void onItemsChanged(List<? extends ListSection> items) {
        // For local presenters, including the tablet subclass, the presenter's selection is
        // replaced: only sections whose title equals category are selected, so with the academic
        // category the email section ends up unselected. Sections from the push presenter keep
        // their own flags.
        if (presenter instanceof LocalNotificationsPresenter) {
            for (ListSection section : items) {
                section.selected = category.equals(section.title);
            }
        }
        // A new adapter is built for every update rather than changing the current one.
        RowAdapter adapter = new RowAdapter(items, viewHolderFactory);
        recyclerView.swapAdapter(adapter, false);
    }

    protected NotificationsPresenter buildPresenter(Context context) {
        NotificationsPresenter presenter = null;
        //allow creating presenter based on passed class and type
        int type = -1;
        // Intent extras are read only from an Activity context; the arguments are consulted only
        // if either value is still missing, and each is replaced only when its key is present. For
        // example, an intent with a category but no type leaves type at -1, so the arguments are
        // checked.
        boolean isActivity = context instanceof Activity;
        if (isActivity) {
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            viewHolderFactory = new DefaultAdapterFactory(
                    new LayoutViewHolderFactory(inflater),
                    new NotificationsViewHolderFactory(inflater),
                    new ManageViewHolderFactory(inflater));
            category = activity.getIntent().getStringExtra("com.dub.app.category");
            type = activity.getIntent().getIntExtra("presenter.type", -1);
        }

        if (type < 0 || category == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                if (arguments.containsKey("presenter.type")) {
                    type = arguments.getInt("presenter.type");
                }
                if (arguments.containsKey("com.dub.app.category")) {
                    category = arguments.getString("com.dub.app.category");
                }
            }
        }

        if (category == null) {
            category = context.getString(R.string.cat_academic);
        }
        // With no type given anywhere, type becomes 1, which is not 2 and so leads to the push
        // presenter.
        if (type < 0) {
            type = 1;
        }

        // A new PushRegistrationManager per build, shared with the presenter and used again in
        // onPause.
        notificationSettings = new PushRegistrationManager(context);

        // Type 2 gives a local presenter only on one of the two management screens; otherwise
        // presenter stays null.
        if (type == 2) {
            if (context instanceof NotificationManagementScreen) {
                presenter = new LocalNotificationsPresenter(this, (NotificationManagementScreen) context, notificationSettings);
            }
            else if (context instanceof TabletActionNotificationScreen) {
                presenter = new LocalTabletNotificationsPresenter(this, (TabletActionNotificationScreen) context, notificationSettings);
            }
        }

        // With an Activity the push presenter is returned at once with a navigator, so the warning
        // is logged only for a non-Activity context. For example, type 2 on some other Activity
        // quietly gets the push presenter.
        if (presenter == null) {
            if (isActivity) {
                return new PushPhoneBaseNotificationsPresenter(this, context, notificationSettings, new NotificationSettingsNavigator((Activity) context));
            }
            else {
                presenter = new PushPhoneBaseNotificationsPresenter(this, context, notificationSettings, null); //no navigation without an activity
            }
            Log.w("Corvane", "NotificationsManagementFragment createPresenter error, could not identify presenter for type:" + type);
        }

        return presenter;
    }

    @Override
    public void hideLoading() {
        setupDivider(recyclerView);
    }

    @Override
    public void refresh() {
        this.bottomButtons.setVisibility(View.VISIBLE);
        bindButtons();
    }

    @Override
    public void showError() {
        // Looks tvDone up on the host activity, so the fragment must be attached and that layout
        // must contain the view.
        getActivity().findViewById(R.id.tvDone).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The image and the text of each action map to the same presenter call.
        switch (v.getId()) {
            case R.id.apply_action:
            case R.id.apply_action_text:
                ((NotificationsPresenter) presenter).loadNotifications();
                break;
            case R.id.delete_action:
            case R.id.delete_action_text:
                ((NotificationsPresenter) presenter).markAllRead();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        return inflater.inflate(R.layout.push_notifications_fragment_layout, null);
    }

    @Override
    public void onPause() {
        // Syncs only when the cache reports an active entry; the push presenter also syncs on its
        // own pause.
        if (NotificationActionCache.isAnyActive()) {
            notificationSettings.syncPreferences();
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        bottomButtons = view.findViewById(R.id.bottom_buttons_container);

        ImageView apply = bottomButtons.findViewById(R.id.apply_action);
        ThemeTintUtils.tintImageWithTheme(apply);
    }
}
