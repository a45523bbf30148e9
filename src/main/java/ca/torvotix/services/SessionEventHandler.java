/*
 * Reacts to login, logout and push-token-change events from the default EventBus. It updates the
 * push-token registration and the chat manager, and on logout it also clears the email session. No
 * event is handled until register() has been called on the lazily created single instance.
 */
package ca.torvotix.services;

import ca.torvotix.AppState;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.common.events.LoggedInEvent;
import ca.torvotix.common.events.LoggedOutEvent;
import ca.torvotix.common.events.PushTokenChangedEvent;
import ca.torvotix.email.EmailAuthHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SessionEventHandler {

    private static SessionEventHandler instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static SessionEventHandler getInstance() {
        if (instance == null)
            instance = new SessionEventHandler();
        return instance;
    }

    private SessionEventHandler() {
    }

    public void register() {
        // The check makes repeated calls harmless, since EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onLoggedInEvent(LoggedInEvent event) {
        // Records the login time before the push token and chat are set up.
        AppState.lastLoginTime = System.currentTimeMillis();
        MessagingService.registerPushToken();
        ChatManager.onLogin();
    }

    @Subscribe
    public void onLoggedOutEvent(LoggedOutEvent event) {
        MessagingService.unregisterPushToken(true);
        ChatManager.onLogout();
        EmailAuthHelper.clearSession();
    }

    @Subscribe
    public void onPushTokenChangedEvent(PushTokenChangedEvent event) {
        MessagingService.registerPushToken();
        ChatManager.onPushTokenChanged();
    }
}
