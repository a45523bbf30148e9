/*
 * Hosts an email screen as a child fragment in a notifications tab. onViewCreated captures the
 * host activity as the ItemView returned to email code; onActivityCreated builds the header
 * controller and fragment selector, hides the header, starts fetching messages into MessageCache
 * when an API key and a cached account exist, then shows the chosen child. Tab visibility changes
 * go to both the header and the current child fragment, and closing a flow swaps the child back
 * and refreshes the header.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.email.EmailAuthHelper;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.model.EmailAccount;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.EmailAccountCache;
import ca.torvotix.email.cache.MessageCache;
import ca.torvotix.email.view.EmailFragmentSelector;
import ca.torvotix.email.view.EmailHeaderController;
import ca.torvotix.naitmobileprod.R;

public class NotificationsEmailFragment extends Fragment implements EmailHost {
  private ItemView tabController;

  private EmailHeaderController emailLoader;
  private EmailFragmentSelector emailController;

  /**
   * Can run before onActivityCreated builds the controllers, hence the null checks; the hint is
   * passed on to the current child fragment.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (emailLoader != null) {
      emailLoader.refresh(isVisibleToUser);
    }

    if (emailController != null) {
      Fragment current = emailController.getCurrentFragment();
      if (current != null) {
        current.setUserVisibleHint(isVisibleToUser);
      }
    }
  }

  @Override
  public ItemView getHostState() {
    return tabController;
  }

  /**
   * Re-chooses and shows the child fragment and forces a header refresh; isAuto does not change
   * the behaviour.
   */
  @Override
  public void onFlowClosed(boolean isAuto) {
    showEmailList();
    emailLoader.refresh(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    emailLoader = new EmailHeaderController(getActivity());
    emailController = new EmailFragmentSelector();
    emailLoader.updateVisibility(false);
    // The fetch result is stored as a future in MessageCache, so the child fragment can read it
    // once it completes.
    if (ApiKeyCache.hasApiKey()) {
      EmailAccount account = EmailAccountCache.loadAccount();
      if (account != null) {
        MessageCache.setFuture(EmailAuthHelper.fetchMessages(ApiKeyCache.getApiKey(), account));
      }
    }
    showEmailList();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater
        .inflate(R.layout.fragment_notifications_email, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    FragmentActivity fragmentActivity = getActivity();
    if (fragmentActivity != null) {
      try {
        tabController = ((ItemView) fragmentActivity);
      } catch (ClassCastException e) {
        // Rethrows with a message naming the required interface when the host activity does not
        // implement ItemView.
        throw new ClassCastException(
            fragmentActivity.toString() + " must implement INotificationsTabController");
      }
    }
  }

  /**
   * EmailFragmentSelector decides which child to show; commitAllowingStateLoss lets the replace
   * happen after state is saved, but then the change can be lost on restore.
   */
  private void showEmailList() {
    Fragment fragment = emailController.chooseFragment();
    getChildFragmentManager()
        .beginTransaction()
        .setCustomAnimations(R.anim.right_to_left, 0)
        .replace(R.id.email_child_container, fragment)
        .commitAllowingStateLoss();
  }
}
