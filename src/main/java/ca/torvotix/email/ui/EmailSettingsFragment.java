package ca.torvotix.email.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.PushCache;

/**
 * The add-account flow of the email settings and onboarding screens: the provider list (and its
 * sign-in) until an API key is stored, then the push question until it is answered; then the
 * hosting screen is told the flow closed.
 */
public class EmailSettingsFragment extends AbstractEmailFragment implements EmailHost {
    private FrameLayout childContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        childContainer = new FrameLayout(inflater.getContext());
        childContainer.setId(View.generateViewId());
        return childContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showNextStep();
    }

    @Override
    public ItemView getHostState() {
        return getController().getHostState();
    }

    @Override
    public void onFlowClosed(boolean changed) {
        if (isAdded()) {
            showNextStep();
        }
    }

    private void showNextStep() {
        Fragment step;
        if (!ApiKeyCache.hasApiKey()) {
            step = new EmailProviderFragment();
        } else if (!PushCache.hasPushSetting()) {
            step = new EmailPushFragment();
        } else {
            getController().onFlowClosed(false);
            return;
        }
        getChildFragmentManager().beginTransaction()
                .replace(childContainer.getId(), step)
                .commitAllowingStateLoss();
    }
}
