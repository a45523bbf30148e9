package ca.torvotix.email.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppExecutors;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.decoration.ItemDividerDecoration;
import ca.torvotix.common.events.BackPressedEvent;
import ca.torvotix.common.helpers.PushNotificationHelper;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.common.interfaces.Updatable;
import ca.torvotix.email.AdapterListener;
import ca.torvotix.email.EmailAuthHelper;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.email.cache.EmailEnabledCache;
import ca.torvotix.email.cache.MessageCache;
import ca.torvotix.email.cache.MuteCache;
import ca.torvotix.email.model.EmailAccount;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.EmailModel;
import ca.torvotix.email.model.EmailRecord;
import ca.torvotix.email.view.EmailListAdapter;
import ca.torvotix.email.view.EmailTutorialPresenter;
import ca.torvotix.email.view.FabSelectionController;
import ca.torvotix.naitmobileprod.data.NotificationStore;
import ca.torvotix.naitmobileprod.ui.contracts.DetailView;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.NotificationManagementScreen;
import ca.torvotix.notifications.ui.NotificationsManagementFragment;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.app.config.tracking.EventTracker;
import com.c.a.model.CourseList;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The screen that displays the list of possible email item.
 * The check boxes could be unchecked/checked.
 */
public class EmailListFragment extends AbstractEmailFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        EmailTutorialPresenter.TutorialListener, EmailHost, NotificationHeaderView.NotificationHeaderListener, DetailView {

    private EmailHost host;
    private View progressContainer;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout[] refreshLayouts;
    private EmailListAdapter adapter;
    /**
     * This is a Boolean rather than a boolean because null means it is not yet known whether the
     * email tab is selected. initAccountState and onTitleChanged set it.
     */
    private Boolean accountSelected;
    private NotificationHeaderView notificationHeader;
    private ImageView nextButton;
    private ImageView prevButton;
    private View settingsView;
    private SwitchCompat enableSwitch;
    private TextView filterText;
    private TextView settingsText;
    private TextView settingsSubtext;
    private EmailFabController fabController;
    private View bottomMenu;
    private EmailTutorialPresenter tutorial;
    private BottomMenuViews bottomMenuViews;
    private ViewBinderHelper swipeHelper;

    /**
     * Holds the time of the last accepted click, from elapsedRealtime, and is used by the 750 ms
     * check in onClick.
     */
    private long lastClickTime;

    /**
     * This is static, so the value is shared by every instance of this fragment and outlives one
     * instance being replaced by another.
     */
    private static boolean detailOpen;

    // set when a refresh reloads the account, cleared when the view is created
    private static boolean reloadPending;

    /**
     * Updates the selection state, the filter text and the bottom menu.
     */
    private void refreshContent() {
        if (!isAdded() || adapter == null) {
            return;
        }
        final List<EmailMessage> selected = adapter.getSelectedItems();
        // With an empty list, an empty selection also counts as all selected, since both sizes are
        // zero.
        fabController.setAllSelected(selected.size() == adapter.getItemCount());
        updateFilterText(selected);
        updateBottomMenu(selected);
    }

    /**
     * Disables the delete items of the bottom menu.
     */
    private void clearBottomMenuState() {
        if (bottomMenu == null || bottomMenuViews == null) {
            return;
        }
        bottomMenuViews.deleteView.setOnClickListener(null);
        bottomMenuViews.deleteImage.setOnClickListener(null);
        bottomMenuViews.deleteView.setTextColor(bottomMenuViews.defaultLabelColor);
        bottomMenuViews.deleteImage.setColorFilter(new PorterDuffColorFilter(
                bottomMenuViews.defaultLabelColor, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Builds and initializes the dialog asking the user to confirm the selected messages deletion.
     */
    private void confirmDelete() {
        final List<EmailMessage> messages = adapter.getSelectedItems();
        if (messages.isEmpty() || bottomMenuViews == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The selection is captured before the dialog opens. The delete therefore acts on the
        // messages selected at that moment, even though refreshAfterChange clears the selection
        // before the adapter receives them.
        DialogInterface.OnClickListener handler =
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Messages are marked seen locally before the delete request is sent.
                        MessageCache.markSeen(messages);
                        EmailAuthHelper.deleteMessages(ApiKeyCache.getApiKey(), messages);
                        refreshAfterChange();
                        adapter.addItems(messages);
                        adapter.notifyDataSetChanged();
                        updateBadgeCount();
                    }
                    dialog.dismiss();
                };
        Dialog dialog = DialogFactory.showConfirmDialog(context,
                getString(R.string.email_confirm_delete),
                context.getString(R.string.ok), context.getString(R.string.cancel),
                handler);
        dialog.show();
    }

    /**
     * Ensures the fragment is replaced with the given fragment passed in.
     * @param position number of items when the detail was opened
     * @param index position of the opened item
     * @param fragment to replace the old one
     */
    private void replaceDetailFragment(int position, int index, Fragment fragment){
        // No detail container means a single-pane layout: the detail replaces the list inside this
        // fragment, and the list, settings header and fab are hidden. With a container, the detail
        // goes into the activity's detail pane and the list stays as it is.
        View container = getDetailContainer();
        if (container == null){
            if(detailOpen){
                tutorial.pause();
                detailOpen = true;
            }

            showLoading();
            setListVisible(false);
            setHeaderMode(false);
            // The tag "EmailMessageItem" is what onAccountChanged and the back handler look up to
            // find the open detail.
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.right_to_left, 0)
                    .replace(R.id.email_list_container, fragment, "EmailMessageItem")
                    .runOnCommit(() -> updateNavigationArrows(position, index))
                    .commitAllowingStateLoss();
            fabController.setFabVisible(false);
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .replace(container.getId(), fragment, "EmailMessageItem")
                .commitAllowingStateLoss();
    }

    /**
     * Inflates the view with an email and sets it to read.
     * @param index adapter position of the message.
     * @param message uses to populate to the created view.
     */
    private void openEmail(int index, EmailMessage message){
        // The count is taken before the message is marked read and moved, so the arrows are worked
        // out against the list as it was when the item was tapped.
        int position = adapter.getItemCount();
        if (!message.isRead()) {
            List<EmailMessage> list = Collections.singletonList(message);
            MessageCache.setRead(list, true);
            EmailAuthHelper.syncMessages(ApiKeyCache.getApiKey(), list);
            adapter.moveItem(index);
            adapter.notifyDataSetChanged();
            updateBadgeCount();
        }
        Fragment fragment = new EmailDetailFragment();
        Bundle args = new Bundle();
        args.putByteArray("EmailMessage", AppUtils.serialize(message));
        args.putBoolean("EmailMessage.tablet", getDetailContainer() != null);
        fragment.setArguments(args);
        replaceDetailFragment(position, index, fragment);
    }

    /**
     * Updates the text displayed above the item list. The text contains the number of items
     * selected for a batch action.
     * @param items containing the number of items selected.
     */
    private void updateFilterText(List<EmailMessage> items) {
        if (items == null || filterText == null) {
            return;
        }
        CharSequence text = getString(R.string.feed_view_filter_format,
               getString(R.string.select), items.size());
        filterText.setText(text);
    }

    private void setHeaderMode(boolean visible){
        // The settings header is shown or hidden only while the email tab is selected and email is
        // disabled. When email is enabled it is not changed here.
        if (settingsView == null || !accountSelected) {
            return;
        }
        if (EmailEnabledCache.isEnabled()) {
            return;
        }
        settingsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the next and previous buttons for the given position.
     * @param itemCount of the view.
     * @param position of the fragment.
     */
    private void updateNavigationArrows(int itemCount, int position) {
        // In the two-pane layout the arrows are left alone here.
        if (getDetailContainer() != null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        ImageView view;
        // A negative position, or a list of one item or fewer, hides both arrows. Otherwise the
        // previous arrow shows from index 1 on, and the next arrow shows up to the second-to-last
        // index. Their tags hold the positions that onClick reads back.
        if (position >= 0 && itemCount > 1) {
            if (position > 0) {
                prevButton.setTag(position - 1);
                prevButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
            }
            if (position < itemCount - 1) {
                int count = adapter.getItemCount();
                // itemCount is the list size when the detail was opened and count is the size now.
                // If the list has shrunk since then, the next index is moved back by the
                // difference. For example, opening position 4 of 10 items with 9 left gives a next
                // tag of 4 instead of 5.
                int nextPosition = itemCount > count ? position - (itemCount - count) : position;
                nextButton.setTag(nextPosition + 1);
                nextButton.setVisibility(View.VISIBLE);
                return;
            }
            view = nextButton;
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            view = prevButton;
        }
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the given message in the detail pane, or shows the empty state.
     * @param message with the current state on the screen.
     */
    private void openEmailOrEmpty(EmailMessage message) {
        // Only the two-pane layout opens a message automatically; in a single pane this does
        // nothing.
        if (getDetailContainer() == null) {
            return;
        }
        if (adapter.getItemCount() > 0) {
            openEmail(0, message);
            return;
        }
        // Passing -1 hides both arrows, and an empty Fragment clears the detail pane.
        updateNavigationArrows(-1, -1);
        showListErrorText(getString(R.string.email_empty));
        Fragment fragment = new Fragment();
        replaceDetailFragment(-1, -1, fragment);
    }

    /**
     * Updates the text and image colour on the bottom menu based on the given selected state.
     * @param selected containing whether the item is selected or not
     */
    private void updateBottomMenu(List<EmailMessage> selected) {
        if (selected == null || bottomMenu == null) {
            return;
        }
        // The bottom menu views are looked up once and then reused. clearBottomMenuState does
        // nothing until this has run.
        if (bottomMenuViews == null) {
            bottomMenuViews = new BottomMenuViews(bottomMenu);
        }
        // Any selection enables delete, with accent text and a warning-coloured icon, and enables
        // mark read/unread. An empty selection shows both in the default colour with no click
        // listener.
        boolean active = !selected.isEmpty();
        int deleteColor = active
                ? bottomMenuViews.accentColor : bottomMenuViews.defaultLabelColor;
        int imageColor = active ? bottomMenuViews.warningColor : deleteColor;
        View.OnClickListener listener = active ? this : null;
        bottomMenuViews.deleteView.setTextColor(deleteColor);
        bottomMenuViews.deleteView.setOnClickListener(listener);
        bottomMenuViews.deleteImage.setColorFilter(new PorterDuffColorFilter(
                imageColor, PorterDuff.Mode.SRC_ATOP));
        bottomMenuViews.deleteImage.setOnClickListener(listener);
        bottomMenuViews.markReadView.setTextColor(deleteColor);
        bottomMenuViews.markReadView.setOnClickListener(listener);
        bottomMenuViews.readImage.setColorFilter(new PorterDuffColorFilter(
                deleteColor, PorterDuff.Mode.SRC_ATOP));
        bottomMenuViews.readImage.setOnClickListener(listener);
        updateMarkButtons(selected);
    }

    /**
     * Builds and initializes the dialog asking the user if they want to mute the specified account
     * from the message item given.
     * @param message containing the sender email address to mute.
     */
    private void confirmMute(EmailMessage message) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Both buttons dismiss the dialog, but only the positive one mutes the sender and passes
        // the message to the adapter.
        DialogInterface.OnClickListener handler =
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MuteCache.mute(message.getSender());
                        adapter.addItems(Collections.singletonList(message));
                        adapter.notifyDataSetChanged();
                        updateBadgeCount();
                    }
                    dialog.dismiss();
                    swipeHelper.closeLayout(message.getId());
                };
        Dialog dialog = DialogFactory.showConfirmDialog(context,
                getString(R.string.email_confirm_mute, message.getSender().getAddress()),
                context.getString(R.string.ok), context.getString(R.string.cancel),
                handler);
        dialog.show();
    }

    /**
     * Loads the stored email account and then its messages in the background, showing the
     * given progress text meanwhile.
     * @param progressText to be shown on the view.
     */
    private void loadAccount(String progressText) {
        setProgressText(progressText);
        setProgressVisible(true);
        AsyncTask<Void, Void, EmailAccount> task = new LoadAccountTask(new Updatable<EmailAccount>() {
            @Override
            public void reset() {}

            @Override
            public void update(EmailAccount account) {
                // The account arrives asynchronously and the fragment may have been detached in
                // the meantime. Nothing is touched unless it is still added.
                if (!isAdded()) {
                    return;
                }
                // The tab state must be known before the branches below, because
                // showAuthorizationError reads accountSelected.
                initAccountState();
                if (account == null) {
                    setProgressVisible(false);
                    showListErrorText("No account");
                    EmailAuthHelper.logout();
                    return;
                }
                String accountState = account.getState();
                if ("INVALID".equals(accountState) || account.needsAuthorization()) {
                    setProgressVisible(false);
                    showAuthorizationError();
                    return;
                }
                // While the account is still initializing, it is fetched again after 1500 ms,
                // saved, and the whole load restarts. This repeats for as long as the state stays
                // INITIALIZING.
                if ("INITIALIZING".equals(accountState)) {
                    final String text = getString(R.string.initializing);
                    setProgressText(text);
                    AsyncTask<Void, Void, Void> delayTask = new DelayedTask(new Updatable<Void>() {
                        @Override
                        public void reset() {}

                        @Override
                        public void update(Void param) {
                            // This runs from the delayed task's onPostExecute, on the main thread,
                            // after the wait. fetchAccount blocks on the service, so it runs on the pool.
                            AppExecutors.getExecutor().execute(() -> {
                                EmailAccount fetched = EmailAuthHelper.fetchAccount(ApiKeyCache.getApiKey(), account.getToken());
                                EmailAccountCache.saveAccount(fetched);
                                new Handler(Looper.getMainLooper()).post(() -> loadAccount(text));
                            });
                        }
                    }, 1500);
                    delayTask.executeOnExecutor(AppExecutors.getExecutor(), new Void[0]);
                    return;
                }
                setProgressText(getString(R.string.loading_items));
                // Messages are requested from the server only when the cache reports no recent
                // fetch. The result updates the cached since-time.
                if (!MessageCache.isRecentFetch()) {
                    MessageCache.setFuture(EmailAuthHelper.fetchMessages(ApiKeyCache.getApiKey(), account));
                }
                AsyncTask<Void, Void, List<EmailMessage>> loadTask = new LoadEmailsTask(new Updatable<List<EmailMessage>>() {
                    @Override
                    public void reset() {}

                    @Override
                    public void update(List<EmailMessage> items) {
                        if (!isAdded()) {
                            return;
                        }
                        // A null list and an empty one both end with the empty message. Only a
                        // non-null list replaces the adapter and sets up the header, navigation
                        // buttons, switch and tutorial.
                        if (items != null) {
                            // A new swipe helper goes with each new adapter, so open-row state
                            // from an earlier list is not carried over.
                            initSwipeHelper();
                            adapter = new EmailListAdapter(items, new EmailAdapterListener(), swipeHelper);
                            recyclerView.setAdapter(adapter);
                            fabController.setFabVisible(true);
                            setupNotificationHeader();
                            initNavButtons();
                            updateEnableSwitch();
                            updateTutorialState();
                            if (adapter.getItemCount() <= 0) {
                                showListErrorText(getString(R.string.email_empty));
                            } else if (!openPendingEmail()) {
                                EmailMessage message = adapter.getItem(0);
                                openEmailOrEmpty(message);
                            }
                        } else {
                            showListErrorText(getString(R.string.email_empty));
                        }
                        updateBadge();
                        setProgressVisible(false);
                    }
                }
                );
                loadTask.executeOnExecutor(AppExecutors.getExecutor(), new Void[0]);
            }
        }
        );
        task.executeOnExecutor(AppExecutors.getExecutor(), new Void[0]);
    }

    /**
     * Sets the view to mark read and unread based on the message items given.
     * @param items if nothing is passed in, the view is set to mark read.
     */
    private void updateMarkButtons(final List<EmailMessage> items){

        // The label is reset to "mark read" first, so an empty selection or one with only unread
        // items always shows that wording.
        bottomMenuViews.markReadView.setText(getString(R.string.feed_filter_view_mark_read));
        if (items.isEmpty()) {
            return;
        }
        int read = 0, unread = 0;
        for (EmailMessage item : items) {
            if (item.isRead()) {
                read++;
            } else {
                unread++;
            }
            // Counting stops as soon as both a read and an unread item have been seen, because the
            // outcome cannot change after that.
            if (read > 0 && unread > 0){
                break;
            }
        }
        if (read > 0 && unread > 0) {
            // a mix of read and unread disables marking
            bottomMenuViews.markReadView.setOnClickListener(null);
            bottomMenuViews.readImage.setOnClickListener(null);
            bottomMenuViews.markReadView.setTextColor(bottomMenuViews.defaultLabelColor);
            bottomMenuViews.readImage.setColorFilter(new PorterDuffColorFilter(
                    bottomMenuViews.defaultLabelColor, PorterDuff.Mode.SRC_ATOP));
        } else if (read > 0) {
            // only read items selected - offer to mark them unread
            bottomMenuViews.markReadView.setText(getString(R.string.feed_filter_view_mark_unread));
        }
        // Delete stays disabled while every item is selected. This matches clearBottomMenuState
        // after a select-all.
        if (fabController.isAllSelected()){
            // everything selected - deleting is disabled
            bottomMenuViews.deleteView.setTextColor(bottomMenuViews.defaultLabelColor);
            bottomMenuViews.deleteView.setOnClickListener(null);
            bottomMenuViews.deleteImage.setColorFilter(new PorterDuffColorFilter(
                    bottomMenuViews.defaultLabelColor, PorterDuff.Mode.SRC_ATOP));
            bottomMenuViews.deleteImage.setOnClickListener(null);
        }
    }

    /**
     * Shows or hides the second swipe refresh layout, which holds the error text.
     * @param visible whether the layout is shown.
     */
    private void setSwipeRefreshVisible(boolean visible) {
        View view = getView();
        if (view == null) {
            return;
        }
        view = view.findViewById(R.id.swipeRefresh2);
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the given error text in the list's error view.
     * @param error message in the form of a string.
     */
    private void showListErrorText(String error) {
        View layout = getView();
        if (layout == null) {
            return;
        }
        TextView view = layout.findViewById(R.id.email_list_error_text);
        if (view == null) {
            return;
        }
        view.setText(error);
        setSwipeRefreshVisible(true);
        view.invalidate();
    }

    /**
     * Shows or hides the progress container.
     * @param visible whether loading is in progress.
     */
    private void setProgressVisible(boolean visible) {
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the text shown with the progress bar.
     * @param text to show.
     */
    private void setProgressText(String text) {
        TextView view = progressContainer.findViewById(R.id.text);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Shows or hides the email list.
     * @param visible whether the list is shown.
     */
    private void setListVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setRefreshEnabled(boolean enable){
        for (SwipeRefreshLayout refresh : refreshLayouts) {
            refresh.setEnabled(enable);
        }
    }

    /**
     * Reacts to a tab change; the email tab is selected when the title matches.
     * @param index of the email item title.
     * @param title containing the current tab title.
     */
    @Override
    void onTitleChanged(int index, CharSequence title) {
        super.onTitleChanged(index, title);
        if (title == null){
            return;
        }
        // accountSelected is true only while the email tab is the current one. Leaving the tab
        // also ends selection mode.
        accountSelected = title.equals(getEmailTitle());
        if (accountSelected) {
            final EventTracker tracker = EventTracker.getInstance();
            tracker.trackEventName(EventTracker.emailListEvent);
        }
        if (!accountSelected) {
            refreshAfterChange();
        }
        if (accountSelected){
            // Pull to refresh follows the enabled flag only while this tab is selected.
            setRefreshEnabled(EmailEnabledCache.isEnabled());
        }
        updateEnableSwitch();
        updateTutorialState();
    }

    @Override
    public void onSortModeChanged(int mode) {
        adapter.setSortMode(mode);
        adapter.notifyDataSetChanged();
        openEmailOrEmpty(adapter.getItem(0));
    }

    @Override
    public void showItem(NotificationStore.CalendarEvent item, Integer position) {}

    @Override
    public void showList(CourseList.CourseItem course) {}

    @Override
    public int getSectionSize(int position) {
        return adapter.sectionSize(position);
    }

    @Override
    public void applySearchQuery(String query) {
        if (adapter == null) {
            return;
        }
        adapter.setSearchQuery(query);
        adapter.notifyDataSetChanged();
    }

    @Override
    public ItemView captureViews() {
        return host.captureViews();
    }

    @Override
    public void showError(String message) {}

    @Override
    public void onAccountChanged(boolean removed) {
        // The two-pane layout keeps the list visible, so there is nothing to restore.
        if (getDetailContainer() != null) {
            return;
        }
        hideLoading();
        updateNavigationArrows(-1, -1);
        Fragment item = getChildFragmentManager().findFragmentByTag("EmailMessageItem");
        if (item != null) {
            getChildFragmentManager().beginTransaction().remove(item)
                    .commitAllowingStateLoss();
        }
        // If the account was removed while email is still enabled, a refresh is started instead of
        // returning to the list.
        if (removed && EmailEnabledCache.isEnabled()) {
            onRefresh();
            return;
        }
        fabController.setFabVisible(true);
        setListVisible(true);
        setHeaderMode(true);
        recyclerView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left));
        if (detailOpen){
            tutorial.resume();
        }
    }

    @Override
    public void onTutorialStart() {
        if (notificationHeader != null && notificationHeader.isShowing()) {
            notificationHeader.collapse();
        }
        showLoading();
        detailOpen = true;
    }

    @Override
    public void onTutorialEnd() {
        hideLoading();
        detailOpen = false;
    }

    @Override
    public void hideProgress() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View container = getDetailContainer();
        // Without a detail pane, the management screen opens as its own activity.
        // FLAG_ACTIVITY_NEW_TASK lets it start from the application context when
        // CommonUtil.needsApplicationContext asks for that. In two panes, the management fragment
        // is added to the detail container instead.
        if (container == null) {
            Intent intent = new Intent(getContext(), NotificationManagementScreen.class);
            intent.putExtra("presenter.type", 2);
            intent.putExtra("extra_tutorial", false);
            intent.putExtra("com.dub.app.category", getEmailTitle());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (CommonUtil.needsApplicationContext(activity)) {
                activity.getApplicationContext().startActivity(intent);
                return;
            }
            activity.startActivity(intent);
            return;
        }
        Fragment mgmtFragment = new NotificationsManagementFragment();

        Bundle args = new Bundle();
        args.putInt("presenter.type", 2);
        args.putString("com.dub.app.category", getEmailTitle());
        mgmtFragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.email_detail_container_id, mgmtFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // Clicks less than 750 ms after the previous accepted one are dropped, so a double tap
        // cannot open two dialogs or toggle a selection twice. elapsedRealtime does not jump when
        // the wall clock is changed.
        final long elapsed = SystemClock.elapsedRealtime();
        final long threshold = 750;
        if (elapsed - lastClickTime < threshold) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        final int id = v.getId();
        if (id == R.id.delete_image || id == R.id.delete) {
            confirmDelete();
            return;
        }
        if (id == R.id.mark_read || id == R.id.read_image) {
            // The label currently shown decides the action. While it reads "mark read", the
            // selected items are marked read; otherwise, with only read items selected, they are
            // marked unread.
            applyBulkAction(bottomMenuViews.markReadView.getText().equals(getString(R.string.feed_filter_view_mark_read)));
            return;
        }
        // Rows and the single-pane next/previous buttons carry their target adapter position as an
        // Integer tag. Views without a tag are ignored.
        Integer index = (Integer)v.getTag();
        if (index == null){
            return;
        }
        final EmailMessage message = adapter.getItem(index);
        if (message == null) {
            return;
        }
        // In selection mode a tap toggles the row's selection instead of opening it.
        if (fabController.isSelectionMode()) {
            boolean selected = !message.isSelected();
            adapter.setItemSelected(index, selected);
            adapter.notifyItemChanged(index);
            refreshContent();
            return;
        }
        if (id == R.id.email_item_container || id == R.id.header_next_view_id
                || id == R.id.header_prev_view_id) {
            // Only a tap on the row itself resets the title and selection first. The next and
            // previous buttons open the tagged item directly.
            if (id == R.id.email_item_container) {
                refreshAfterChange();
            }
            openEmail(index, message);
        } else if (id == R.id.email_item_reply) {
            openCompose(message);
        } else if (id == R.id.email_item_mute) {
            confirmMute(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clearing the flag here means only a detach between a refresh and the next view creation
        // is treated as a reload.
        reloadPending = false;
        return inflater.inflate(R.layout.fragment_email_list, container, false);
    }

    /**
     * Resets the static state and the adapter's sort mode and search query unless a refresh
     * reloaded the account.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // A refresh sets reloadPending before the account is reloaded. A detach caused by that
        // reload therefore keeps detailOpen, the sort mode and the search query. Any other detach
        // resets them to sort mode 1 and no query.
        if (!reloadPending) {
            detailOpen = false;
            if (adapter != null) {
                adapter.setSortMode(1);
                adapter.setSearchQuery((String)null);
            }
        }
    }

    /**
     * Closes the header, the selection mode or the tutorial when back is pressed.
     * @param event marked handled when something was closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailActivityBackPressed(BackPressedEvent event) {
        // Each open element closes and marks the event handled, and more than one can close on the
        // same press.
        if (notificationHeader != null && notificationHeader.isShowing()) {
            event.handled = true;
            notificationHeader.dismiss();
        }
        if (fabController != null && fabController.isFabShown()) {
            event.handled = true;
            refreshAfterChange();
        }
        // The tutorial handles back only when no detail fragment is added.
        if (detailOpen) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag("EmailMessageItem");
            if (fragment == null || !fragment.isAdded()) {
                event.handled = true;
                tutorial.onBackPressed();
                tutorial.pause();
            }
        }
    }

    /**
     * Reloads the email list to show new messages.
     * @param ec the reload event.
     */
    @Subscribe
    public void onEmailListReloadEvent(EmailRecord ec) {
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDetailContainer() != null) {
            updateEnableSwitch();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host = getController();
        progressContainer = view.findViewById(R.id.progress_bar_container);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(
                new ItemDividerDecoration.Builder(view.getContext())
                        .setDividerDrawable(R.drawable.module_management_divider)
                        .build()
        );
        final DubLabFabButtonCoordinator coordinator =
                view.findViewById(R.id.email_list_fab_coordinator);
        fabController = new EmailFabController(coordinator);
        // Both layouts use this fragment as their listener and are enabled and disabled together.
        // The second one holds the error text.
        refreshLayouts = new SwipeRefreshLayout[]{
                (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh),
                (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh2)
        };
        for (SwipeRefreshLayout refresh : refreshLayouts) {
            refresh.setOnRefreshListener(this);
        }
        bottomMenu = view.findViewById(R.id.bottom_tab_menu);
        initSettingsHeader();
        initPresenter();
        loadAccount(getString(R.string.loading));
    }

    /**
     * Reloads the account and its messages when email is enabled.
     */
    @Override
    public void onRefresh() {

        boolean enable = EmailEnabledCache.isEnabled();
        setRefreshEnabled(enable);
        // Nothing is reloaded while email is disabled, and the refresh layouts are disabled so the
        // gesture cannot be repeated.
        if (enable) {
            reloadPending = true;
            // Messages are fetched only when an API key is stored.
            if (ApiKeyCache.hasApiKey()) {
                MessageCache.setFuture(EmailAuthHelper.fetchMessages(ApiKeyCache.getApiKey(),
                        EmailAccountCache.loadAccount()));
            }
            host.onAccountChanged(false);
        }
    }

    /**
     * Creates the tutorial presenter once.
     */
    private void initPresenter() {
        if (tutorial != null) {
            return;
        }
        tutorial = new EmailTutorialPresenter(this, this);
    }

    /**
     * Creates the swipe helper that keeps only one row open at a time.
     */
    private void initSwipeHelper() {
        // Only one row can be swiped open at a time.
        swipeHelper = new ViewBinderHelper();
        swipeHelper.setOpenOnlyOne(true);
    }

    /**
     * Generates an updated icon for the current badge.
     */
    private void updateBadge() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ItemView itemView = captureViews();
        if (itemView == null){
            return;
        }
        String title = getEmailTitle();
        itemView.setImage(title, ContextCompat.getDrawable(activity, R.drawable.count_shape));
        updateBadgeCount();
    }

    /**
     * Refreshes the count on the badge.
     */
    private void updateBadgeCount() {
        ItemView itemView = captureViews();
        if (itemView == null) {
            return;
        }
        String title = getEmailTitle();
        boolean flag = MessageCache.getUnreadCount() > 0;
        itemView.setFlag(title, flag);
    }

    /**
     * Creates the notification header once the view has been laid out.
     */
    private void setupNotificationHeader() {
        initAccountState();
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View mainContainer = getView();
        if (mainContainer == null) {
            return;
        }
        View container = activity.findViewById(R.id.notifications_header_id);
        if (container == null) {
            return;
        }
        final int width = mainContainer.getWidth();
        // The header is built in a posted runnable, after the current message has been handled,
        // using the width read just before. Sort mode 1 is the one onDetach resets to, so only a
        // different mode is pushed to the header.
        mainContainer.post(() -> {
            notificationHeader = new NotificationHeaderView(container, width, EmailListFragment.this);
            notificationHeader.setHeaderVisible(accountSelected);
            if (adapter == null) {
                return;
            }
            int mode = adapter.getSortMode();
            if (mode != 1) {
                notificationHeader.setSortMode(mode);
            }
        });
    }

    /**
     * Finds the enable-account views in the activity and tints the switch with the theme.
     */
    private void initSettingsHeader(){
        if (settingsView != null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        settingsView = activity.findViewById(R.id.email_settings_enable_id);
        enableSwitch = settingsView.findViewById(R.id.email_settings_enable_switch);
        settingsText = settingsView.findViewById(R.id.email_settings_enable_text);
        settingsSubtext = settingsView.findViewById(R.id.email_settings_enable_subtext);
        settingsView.setBackgroundColor(ContextCompat.getColor(activity,
                R.color.semi_transparent_light_gray));
        ThemeTintUtils.tintSwitchWithTheme(enableSwitch);
    }

    /** Shows the enable-account switch while the email tab is selected and email is disabled. */
    private void updateEnableSwitch(){
        if (settingsView == null || accountSelected == null) {
            return;
        }

        if(accountSelected && !EmailEnabledCache.isEnabled()){
            settingsText.setText(getString(R.string.enable_account));
            settingsSubtext.setText(getString(R.string.email_disabled_desc));
            enableSwitch.setChecked(false);
            settingsSubtext.setVisibility(View.VISIBLE);
            settingsView.setVisibility(View.VISIBLE);
            // The listener removes itself before enabling email, so a change of the switch
            // enables, refreshes and posts the event only once.
            enableSwitch.setOnCheckedChangeListener((view, checked) -> {
                enableSwitch.setOnCheckedChangeListener(null);
                EmailEnabledCache.setEnabled(true);
                onRefresh();
                EventBus.getDefault().post(new EmailModel());
            });
        } else{
            settingsView.setVisibility(View.GONE);
            enableSwitch.setOnClickListener(null);
        }
    }

    /** Marks the tab item and disables pull to refresh. */
    private void showLoading(){
        captureViews().setSelected(true);
        for (SwipeRefreshLayout refresh : refreshLayouts) {
            refresh.setEnabled(false);
        }

    }

    /** Unmarks the tab item and enables pull to refresh again. */
    private void hideLoading() {
        captureViews().setSelected(false);
        for (SwipeRefreshLayout refresh : refreshLayouts) {
            refresh.setEnabled(true);
        }
    }

    /**
     * Shows or hides the tutorial depending on whether the email tab is selected.
     */
    private void updateTutorialState(){
        if (accountSelected){
            tutorial.show();
            if (detailOpen){
                tutorial.resume();
            }
        } else{
            tutorial.hide();
        }
    }

    /**
     * Works out once whether the email tab is the selected one.
     */
    private void initAccountState() {
        // After this method accountSelected is never null. It falls back to false when there is no
        // tab item or label.
        if (accountSelected != null) {
            return;
        }
        final ItemView item = captureViews();
        if (item != null) {
            final CharSequence label = item.getLabel();
            if (label != null) {
                accountSelected = label.equals(getEmailTitle());
            }
        }
        if (accountSelected == null) {
            accountSelected = false;
        }
        // This also tells the fragment framework whether this fragment is visible to the user.
        setUserVisibleHint(accountSelected);
    }

    /**
     * Initiates the forward and back buttons on the email screen.
     */
    private void initNavButtons() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The single pane uses the header arrows, and their clicks are handled by this fragment.
        // The two-pane layout uses the action_next/previous_notification views, and no click
        // listener is set on them here. Both start hidden.
        if (getDetailContainer() == null) {
            nextButton = activity.findViewById(R.id.header_next_view_id);
            prevButton = activity.findViewById(R.id.header_prev_view_id);
            nextButton.setOnClickListener(this);
            prevButton.setOnClickListener(this);
        } else {
            nextButton = activity.findViewById(R.id.action_next_notification);
            prevButton = activity.findViewById(R.id.action_previous_notification);
        }
        ThemeTintUtils.tintOverflowIcon(nextButton);
        ThemeTintUtils.tintOverflowIcon(prevButton);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
    }

    /**
     * Resets the view when new changes have been applied.
     */
    private void refreshAfterChange() {
        if (!isAdded()) {
            return;
        }
        updateTabTitle(false);
        fabController.onSelectionChanged(false);
        fabController.dismissSelection();
    }

    /**
     * Adjusts the views once the title changes
     * @param selected indicates if the tab title is selected
     */
    private void updateTabTitle(boolean selected){
        if(notificationHeader == null){
            return;
        }
        initAccountState();
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (filterText == null){
            filterText = activity.findViewById(R.id.feed_tab_title);
        }
        // There are three states. On another tab, the header and filter text are hidden. In
        // selection mode, the filter text shows and multi-select is on. Otherwise the header
        // shows. The first case returns before adapter.refresh.
        if (!accountSelected) {
            notificationHeader.setHeaderVisible(false);
            filterText.setVisibility(View.GONE);
            adapter.setMultiSelect(false);
            return;
        }
        else if(selected) {
            notificationHeader.setHeaderVisible(false);
            filterText.setVisibility(View.VISIBLE);
            refreshContent();
            adapter.setMultiSelect(true);
        }
        else{
            filterText.setVisibility(View.GONE);
            notificationHeader.setHeaderVisible(true);
            adapter.setMultiSelect(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Mark read or unread the items selected.
     */
    private void applyBulkAction(boolean read) {
        final List<EmailMessage> selectedItems = adapter.getSelectedItems();
        if (selectedItems.isEmpty() || bottomMenuViews == null) {
            return;
        }
        // The list returned by setRead, not the selection itself, is synced and handed to the
        // adapter.
        final List<EmailMessage> messages = MessageCache.setRead(selectedItems, read);
        EmailAuthHelper.syncMessages(ApiKeyCache.getApiKey(), messages);
        refreshAfterChange();
        adapter.addItems(messages);
        adapter.notifyDataSetChanged();
        updateBadgeCount();
    }

    /**
     * Logs the user out and, on the email tab, tells them the account has to be authorized again.
     */
    private void showAuthorizationError() {
        // Logout happens first, and no dialog is shown off the email tab. On the tab, confirming,
        // cancelling and touching outside all go on to onAccountChanged(false).
        EmailAuthHelper.logout();
        if (!accountSelected){
            host.onAccountChanged(false);
            return;
        }
        Context context = getContext();
        String positive = getString(R.string.ok);
        String message = getString(R.string.email_authorization_error_desc, positive);
        DialogInterface.OnClickListener handler = (dialog, which) -> {
            dialog.dismiss();
            host.onAccountChanged(false);
        };
        DialogInterface.OnCancelListener cancel =
                dialog -> {
                    dialog.dismiss();
                    host.onAccountChanged(false);
                };
        String title = getString(R.string.email_reauthorize_account);
        Dialog dialog = DialogFactory.createDialog(context, message, positive, null, handler, title);
        dialog.setOnCancelListener(cancel);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the email a pending push notification refers to.
     * @return true if that email was found in the list and opened.
     */
    private boolean openPendingEmail(){
        boolean found = false;
        if (PushNotificationHelper.hasPushExtras()) {
            EmailMessage message = getPendingEmail();
            if (message != null){
                int index = adapter.positionOf(message);
                found = index >= 0;
                if (found) {
                    openEmail(index, message);
                }
            }
            // Push extras are cleared whenever they exist, whether or not the message was found,
            // so a push is handled at most once.
            PushNotificationHelper.clearPushExtras();
        }
        return found;
    }

    /**
     * Finds the cached message a pending email push refers to.
     * @return the message, or null if the push is not an email push
     */
    private EmailMessage getPendingEmail() {
        String actionId = PushNotificationHelper.getPushActionId();
        // Only an "email" action id is looked up, and its unique key selects the cached message.
        if ("email".equals(actionId)) {
            String uniqueKey = PushNotificationHelper.getPushUniqueKey();
            return MessageCache.findMessage(uniqueKey);
        }
        return null;
    }

    /**
     * A nested class implementing AdapterListener.
     */
    private class EmailAdapterListener implements AdapterListener {

        @Override
        public void onItemCountChanged(int newItemCount, int originalItemCount) {
            // If there were items before the change, the error layout is hidden at once.
            if (originalItemCount > 0) {
                setSwipeRefreshVisible(false);
                return;
            }

            // While detailOpen is set, an empty result is reported as a search with no matches,
            // quoting the current query.
            if (detailOpen && adapter != null) {
                String text = getString(R.string.email_search_empty, adapter.getSearchQuery());
                showListErrorText(text);
                return;
            }
            // When the list had no items before, the empty message is posted after 1000 ms if the
            // new count is 1, and after 100 ms otherwise. The posted code checks isAdded again
            // because the fragment can be detached during the delay.
            int delay = newItemCount == 1 ? 1000 : 100;
            View container = getView();
            if (container == null || !isAdded()) {
                return;
            }
            container.postDelayed(() -> {
                if (!isAdded()) {
                    return;
                }
                showListErrorText(getString(R.string.email_empty));
            }, delay);
        }

        @Override
        public void onBindItemView(View view, int position) {
            view.setTag(Integer.valueOf(position));
            view.setOnClickListener(EmailListFragment.this);
        }
    }

    /**
     * Extension of the basic fab selection controller
     */
    private class EmailFabController extends FabSelectionController {

        EmailFabController(DubLabFabButtonCoordinator coordinator) {
            super(coordinator);
            // The fab stays hidden until the message list has loaded.
            setFabVisible(false);
        }

        @Override
        public Fragment getFragment() {
            return EmailListFragment.this;
        }


        @Override
        public void setSelectionEnabled(boolean enabled){
            if (bottomMenu == null){
                return;
            }
            // The bottom menu is visible only while selection is enabled, and the tab title
            // follows the same state.
            bottomMenu.setVisibility(enabled ? View.VISIBLE : View.GONE);
            updateTabTitle(enabled);
        }

        @Override
        public void onSelectionChanged(boolean selected) {
            if (adapter == null) {
                return;
            }
            // This selects or deselects every item. Selecting all then disables delete through
            // clearBottomMenuState.
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                adapter.setItemSelected(i, selected);
            }
            adapter.notifyDataSetChanged();
            refreshContent();
            if (selected){
                clearBottomMenuState();
            }
        }
    }

    /**
     * Loads the stored email account in the background.
     */
    private static class LoadAccountTask extends AsyncTask<Void, Void, EmailAccount> {

        private Updatable<EmailAccount> callback;

        LoadAccountTask(Updatable<EmailAccount> callback){
            this.callback = callback;
        }

        protected EmailAccount loadAccount(Void... params) {
            return EmailAccountCache.loadAccount();
        }

        protected void deliverAccount(EmailAccount account) {
            if (callback != null) {
                callback.update(account);
            }
        }

        @Override
        protected EmailAccount doInBackground(Void... params) {
            return loadAccount(params);
        }

        @Override
        protected void onPostExecute(EmailAccount account) {
            deliverAccount(account);
        }
    }

    /**
     * Loads email messages in the background
     */
    private static class LoadEmailsTask extends AsyncTask<Void, Void, List<EmailMessage>> {

        private Updatable<List<EmailMessage>> callback;

        LoadEmailsTask(Updatable<List<EmailMessage>> callback){
            this.callback = callback;
        }

        protected List<EmailMessage> loadEmails(Void... params) {
            return MessageCache.getMessages();
        }

        protected void deliverEmails(List<EmailMessage> account) {
            if (callback != null) {
                callback.update(account);
            }
        }

        @Override
        protected List<EmailMessage> doInBackground(Void... params) {
            return loadEmails(params);
        }

        @Override
        protected void onPostExecute(List<EmailMessage> items) {
            deliverEmails(items);
        }
    }

    /**
     * Internal class to keep track of the current bottom view menu states
     */
    private static class BottomMenuViews {
        TextView markReadView;
        TextView deleteView;
        ImageView readImage;
        ImageView deleteImage;
        int defaultLabelColor;
        int accentColor;
        int warningColor;

        /**
         * Colours are resolved once, when the bottom menu views are first looked up.
         */
        BottomMenuViews(View view){
            Context context = view.getContext();
            markReadView = view.findViewById(R.id.mark_read);
            deleteView = view.findViewById(R.id.delete);
            readImage = view.findViewById(R.id.read_image);
            deleteImage = view.findViewById(R.id.delete_image);
            accentColor = ThemeTintUtils.getThemeColor(context);
            defaultLabelColor = ContextCompat.getColor(context,
                    R.color.module_management_default_label_color);
            warningColor = ContextCompat.getColor(context, R.color.warning_color);
        }
    }

    /**
     * Waits for the given delay in the background before calling back.
     */
    private static class DelayedTask extends AsyncTask<Void, Void, Void> {

        private Updatable<Void> callback;
        private long delayMillis;

        DelayedTask(Updatable<Void> callback, long delayMillis){
            this.callback = callback;
            this.delayMillis = delayMillis;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the sleep is interrupted, the stack trace is printed and the callback still runs,
            // just sooner.
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e){
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                callback.update(null);
            }
        }
    }
}
