package ca.torvotix.email.view;

import android.support.v4.app.Fragment;

import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.PushCache;
import ca.torvotix.email.ui.EmailAddPromptFragment;
import ca.torvotix.email.ui.EmailListFragment;
import ca.torvotix.email.ui.EmailProviderFragment;
import ca.torvotix.email.ui.EmailPushFragment;

/*
 * chooses which email fragment should be shown.
 */
public class EmailFragmentSelector {

    private Fragment currentFragment;  // current fragment showed, email prompt/email push setting/email provider/email list
    private boolean hasPrompted;       // if prompted to add account, because prompt fragment will be created only once

    //==============================================================================================
    // PUBLIC METHODS
    //==============================================================================================
    /**
     * to get which fragment is currently shown
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * to choose which fragment should be attached for current email state
     */
    public Fragment chooseFragment() {
        // if already logged in, not logged in yet, hasPrompted
        if (ApiKeyCache.hasApiKey()) {
            // With a key, the push fragment is shown until a push setting exists. After that, the
            // list is shown.
            if (!PushCache.hasPushSetting()) {
                currentFragment = new EmailPushFragment();
            } else {
                currentFragment = new EmailListFragment();
            }
        } else if (!hasPrompted) {
            // if not logged in, prompt to add account once
            currentFragment = new EmailAddPromptFragment();
            // Never reset, so every later call without a key returns the provider fragment. Each
            // call creates a new fragment instance.
            hasPrompted = true;
        } else {
            currentFragment = new EmailProviderFragment();
        }
        return currentFragment;
    }
}
