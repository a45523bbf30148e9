/*
 * Hosts chat channels inside a single activity, swapping a group-chat or open-chat fragment into
 * one container each time setChannelInfo is called. onCreate sets up the header, initializes
 * ChatManager, connects when a cached AppCache value is present, and shows the profile container
 * instead of the list when a session token exists. A ProfileCreatedEvent later swaps those two
 * containers back on the main thread. Back presses from the header, the system or a
 * BackPressedEvent all go to the registered back handler first. The EventBus registration made at
 * the end of onCreate is undone in onDestroy.
 */
package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import ca.torvotix.chat.ChannelScreen;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.chat.storage.ChatColors;
import ca.torvotix.chat.storage.ChatSession;
import ca.torvotix.chat.storage.ChatTracker;
import ca.torvotix.chat.ui.DubChannelActivity;
import ca.torvotix.chat.ui.DubChannelListFragment;
import ca.torvotix.chat.ui.GroupChatFragment;
import ca.torvotix.chat.ui.OpenChatFragment;
import ca.torvotix.common.events.BackPressedEvent;
import ca.torvotix.common.events.ProfileCreatedEvent;
import ca.torvotix.common.helpers.DeepLinkHelper;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.AppCompatActivity;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabletDubChannelScreen extends AppCompatActivity implements View.OnClickListener, ChannelScreen {

    /**
     * At most one dialog is referenced at a time: showProgress(true) replaces it and
     * showProgress(false) dismisses it and sets it to null.
     */
    protected Dialog progressDialog;
    /**
     * Set through setBackHandler; while null, canHandleBack is false and back always falls through
     * to the default behaviour.
     */
    private DubChannelActivity.BackHandler backHandler;

    private String bannerTitle;
    private String channelName;
    /**
     * Last channel passed to setChannelInfo; onCreate resets it to null.
     */
    private ChannelInfo pendingChannel;

    @Override
    public void setChannelInfo(ChannelInfo channelInfo) {
        // The channel is stored before openChannel runs, so the field already holds it while the
        // fragment transaction is built.
        this.pendingChannel = channelInfo;
        openChannel(channelInfo);
    }

    @Override
    public void setBackHandler(DubChannelActivity.BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void showProgress(boolean show) {

        if (show) {
            // Dismissing the old dialog first stops a second show=true call from leaving an
            // earlier dialog on screen with nothing pointing to it.
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait),
                    getString(R.string.sending_report_abuse_msg));
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    @Override
    public void setHeaderAction(boolean hideHeader, int searchResId, View.OnClickListener searchListener) {
        super.setHeaderAction(hideHeader, searchResId, searchListener);
    }

    @Override
    public String consumeChannelName() {
        // Hands out the deep-link channel name only once: if onCreate stored "news", the first
        // call returns "news" and every later call returns null.
        String name = channelName;
        channelName = null;
        return name;
    }

    /**
     * The channel id picks no fragment by itself; isGroupChannel decides between group and open
     * chat, and both tracking calls run after the transaction is committed. value must be non-null
     * because getChannelId is called on it.
     */
    void openChannel(ChannelInfo value) {

        final String name = value.getChannelId();
        if (value.isGroupChannel()) {
            showGroupChat(name);
        } else {
            showOpenChat(name);
        }

        EventTracker.getInstance().trackEventName("Chat Channel");
        ChatTracker.track(this, ChatTracker.Event.OpenChannel);
    }

    void showGroupChat(final String channelName) {
        GroupChatFragment groupChatFragment = GroupChatFragment.newInstance(channelName);
        // Each opened channel adds a back stack entry, so default back handling returns to the
        // previous container content instead of closing the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_dub_channel, groupChatFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onChatClosed() {

    }

    void showOpenChat(final String channelName) {
        OpenChatFragment openChatFragment = OpenChatFragment.newInstance(channelName);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_dub_channel, openChatFragment)
                .addToBackStack(null)
                .commit();
    }

    public boolean canHandleBack() {
        // True only when a handler is registered and that handler reports it can handle back.
        return backHandler != null && backHandler.canHandleBack();
    }

    @Override
    public void onBackPressed() {
        // back navigation goes to the registered back handler first, then to the default behaviour
        if (!canHandleBack()) {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onBottomBarVisibilityChange() {
    }

    @Subscribe
    public void onChatProfileCreatedEvent(ProfileCreatedEvent event) {
        // Subscribe without a thread mode is delivered on the posting thread, so the view changes
        // are posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reverses the layout that onCreate sets up when a session token exists, showing
                // the list again and hiding the profile container.
                findViewById(R.id.chat_list_container).setVisibility(View.VISIBLE);
                findViewById(R.id.chat_profile_container).setVisibility(View.GONE);

                DubChannelListFragment listFragment = (DubChannelListFragment) getSupportFragmentManager().findFragmentById(R.id.channel_action_fragment_id);
                if (listFragment != null) {
                    // onResume is called directly on the list fragment so its resume logic runs
                    // again once the profile exists; nothing happens when the fragment is absent.
                    listFragment.onResume();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            // Both header buttons go through onBackPressed rather than finish, so the back handler
            // gets the first chance.
            case R.id.header_button_left_id:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dub_channel);

        ChatTracker.track(this, ChatTracker.Event.OpenChatModule);

        channelName = DeepLinkHelper.getExtraParam("channel");
        // When the deep link carries no channel, its extra parameters are cleared; when it does,
        // they stay in place.
        if (!StringUtils.hasText(channelName)) {
            DeepLinkHelper.clearExtraParams();
        }

        pendingChannel = null;

        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        // Falls back to the all-channels title when the intent has no banner title.
        bannerTitle = bannerTitle == null ? getString(R.string.all_chat_channels) : bannerTitle;
        setupHeader(bannerTitle, this);
        setHeaderButtons(false, false, false);

        ChatManager.getInstance();
        ChatManager.initialize();
        ChatColors.loadColorOverrides(this);

        // ChatManager.connect is called only when this cached value has text.
        final String who = AppCache.getInstance().get("com.dub.app.vanilla.whoami_app");
        if (StringUtils.hasText(who)) {
            ChatManager.connect();
        }

        final String sessionToken = ChatSession.getSessionToken();
        // With a session token the profile container is shown and the list hidden, until
        // onChatProfileCreatedEvent swaps them.
        if (StringUtils.hasText(sessionToken)) {
            findViewById(R.id.chat_list_container).setVisibility(View.GONE);
            findViewById(R.id.chat_profile_container).setVisibility(View.VISIBLE);
        }

        // Registering last means events are only delivered after the content views exist;
        // onDestroy unregisters.
        EventBusHelper.registerSafely(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects only when ChatSession reports a session.
        if (ChatSession.hasSession()) {
            ChatManager.getInstance().disconnect();
        }

        EventBusHelper.unregisterSafely(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedActivityBackPressed(BackPressedEvent event) {
        // With ThreadMode.MAIN, a post made from the main thread runs this before post returns, so
        // the poster can read handled right away.
        event.handled = canHandleBack();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
