/*
 * Shared base for the email fragments: it resolves the hosting EmailHost, opens the compose screen
 * for a reply, and swaps the screen header between the notifications container and the email
 * detail container. onViewCreated captures those views and the original header text into a
 * HeaderState, and setHeaderMode, driven by setUserVisibleHint, uses it to hide or restore them.
 * While started, the fragment listens for tab selections on the event bus.
 */
package ca.torvotix.email.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.events.TabSelectedEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.LoggedOutDialogActivity;
import ca.torvotix.naitmobileprod.ui.WebLoginCustomTabsActivity;
import ca.torvotix.naitmobileprod.ui.WebLoginScreen;
import ca.torvotix.naitmobileprod.ui.fragments.NotificationsEmailFragment;

import com.app.config.tracking.EventTracker;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

/**
 * Common layer for all email UI fragments.
 */
public abstract class AbstractEmailFragment extends Fragment {
    private String defaultTitle;
    private HeaderState headerState;
    private View detailContainer;
    /**
     * Casts the given host to EmailHost; a null host, or a host of any other type, raises
     * ClassCastException with the host named in the message.
     */
    EmailHost asController(Object context) {
        if(context == null)
            throw new ClassCastException("NULL must implement IEmailController");
        try{return (EmailHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IEmailController");
        }
    }
    /**
     * Hook for subclasses, called with a selected tab's position and title whenever no login
     * prompt is shown; it does nothing by default.
     */
    void onTitleChanged(int position, CharSequence title) {}
    void openCompose(EmailMessage message) {
        Activity activity = getActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        Intent intent = new Intent(activity, EmailComposeActivity.class);
        // The message travels serialized under the "EmailMessage" extra, which
        // EmailComposeActivity deserializes in its onCreate; 9009 is the request code for the
        // result.
        intent.putExtra("EmailMessage", AppUtils.serialize(message));
        startActivityForResult(intent, 9009);
        EventTracker.getInstance().trackEventName(EventTracker.emailReplyEvent);
    }
    View getDetailContainer() {
        return detailContainer;
    }
    /**
     * Returns a controller only once captureViews has found the detail container. It takes the
     * first NotificationsEmailFragment in the activity and returns that fragment's child only when
     * exactly one child exists and it is an EmailHost; otherwise it returns null.
     */
    EmailHost findEmailController() {
        View detail = getDetailContainer();
        if(detail == null) return null;
        FragmentActivity activity = getActivity();
        if(activity == null) return null;
        if(activity.isFinishing()) return null;
        for(Fragment fragment : activity.getSupportFragmentManager().getFragments()){
            if(fragment instanceof NotificationsEmailFragment){
                List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
                if(fragments.size() == 1){
                    fragment = fragments.get(0);
                    if(fragment instanceof EmailHost)
                        return (EmailHost) fragment;
                }
                break;
            }
        }
        return null;
    }
    String getEmailTitle(){
        if(defaultTitle == null) defaultTitle = getString(R.string.email);
        return defaultTitle;
    }
    // The parent fragment, or the activity when there is none, hosts this fragment.
    EmailHost getController() {
        Object parent = getParentFragment();
        return asController(parent == null ? getActivity() : parent);
    }
    private void promptLogin() {
        // Returns quietly while a logged-out dialog is showing, when the activity is gone or
        // finishing, or when there is no session token.
        if(LoggedOutDialogActivity.dialogShowing) return;
        Activity activity = getActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        if(AppState2.sessionManager == null ||
           AppState2.sessionManager.getToken() == null) return;
        if(!CommonUtil.isWebLoginAllowed()){
            CommonUtil.showMessage(activity, getString(R.string.back));
            return;
        }
        // Custom tabs are preferred. Otherwise WebLoginScreen starts for a result with request
        // code 5, and CLEAR_TOP drops any activities above an existing instance of it.
        if(AppUtils.isCustomTabsSupported(activity)){
            WebLoginCustomTabsActivity.launch(activity, true);
        }else{
            Intent intent = new Intent(activity, WebLoginScreen.class);
            intent.putExtra("com.dub.app.banner_button_label", getString(R.string.cancel));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(intent, 5);
        }
    }
    private void setHeaderMode(boolean email) {
        // setUserVisibleHint can arrive before onViewCreated, so nothing happens until
        // captureViews has stored both the container and the header state.
        if(detailContainer == null) return;
        if(headerState == null) return;
        if(!isAdded()) return;
        FragmentActivity activity = getActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        final TextView header = activity.findViewById(R.id.header_title);
        if(header == null) return;
        if(email){
            // The current header text is saved before it is replaced, unless the email title is
            // already showing, so the false branch can restore it.
            if(headerState.view.getVisibility() != View.GONE) headerState.title = header.getText();
            headerState.view.setVisibility(View.GONE);
            detailContainer.setVisibility(View.VISIBLE);
            header.setText(getEmailTitle());
        }else{
            // Hiding reverses the swap and puts back the title saved when email was shown, or the
            // one captured in captureViews.
            detailContainer.setVisibility(View.GONE);
            headerState.view.setVisibility(View.VISIBLE);
            header.setText(headerState.title);
        }
    }
    private void captureViews() {
        if(!isAdded()) return;
        FragmentActivity activity = getActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        detailContainer = activity.findViewById(R.id.email_detail_container_id);
        // Each lookup stops at the first missing view, so detailContainer may be set while
        // headerState stays null, which keeps setHeaderMode inactive.
        if(detailContainer == null) return;
        View headerView = activity.findViewById(R.id.notifications_detail_container_id);
        if(headerView == null) return;
        TextView header = activity.findViewById(R.id.header_title);
        if(header == null) return;
        headerState = new HeaderState(headerView, header.getText());
    }
    @Override
    public void onStart() {
        super.onStart();
        EventBusHelper.registerSafely(this);
    }
    @Override
    public void onStop() {
        EventBusHelper.unregisterSafely(this);
        super.onStop();
        CommonUtil.hideKeyboard(getActivity());
    }
    @Subscribe
    public void onTabSelectedEvent(TabSelectedEvent event) {
        // String.valueOf turns a null title into "null", so that title never matches. For example,
        // selecting the email tab while offline calls promptLogin and skips onTitleChanged.
        if(getEmailTitle().equals(String.valueOf(event.title)) && !CommonUtil.isOnline())
            promptLogin(); else onTitleChanged(event.position, event.title);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        captureViews();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setHeaderMode(isVisibleToUser);
    }
    /**
     * Holds the notifications container that is swapped with the email detail view, and the header
     * text to restore when email is hidden.
     */
    private static class HeaderState {
        View view;
        CharSequence title;

        HeaderState(View view, CharSequence title) {
            this.view = view;
            this.title = title;
        }
    }
}
