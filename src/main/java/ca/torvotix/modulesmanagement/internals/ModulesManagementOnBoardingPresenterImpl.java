/*
 * Runs the onboarding screen, which shows the "FeedLayout" rows already in edit mode. It ends in
 * one of two ways: by posting SkipEvent, or by saving and applying FeedLayout and then posting
 * ApplyEvent. onStart builds the rows on a single background thread and passes them to the view on
 * the main thread through mainHandler. The executor is shut down on ON_DESTROY, and any task
 * submitted after that is rejected.
 */
package ca.torvotix.modulesmanagement.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.os.Looper;

import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.ApplyEvent;
import ca.torvotix.common.events.SkipEvent;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.modulesmanagement.ModuleManagementView;
import ca.torvotix.modulesmanagement.ModulesManagementOnBoardingPresenter;
import ca.torvotix.modulesmanagement.items.ModuleItem;
import ca.torvotix.naitmobileprod.R;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class ModulesManagementOnBoardingPresenterImpl
    extends BasePresenter
    implements ModulesManagementOnBoardingPresenter {
  /**
   * A single worker means that repeated starts build layouts one at a time, in order.
   */
  private Executor executor = Executors.newSingleThreadExecutor();

  private Handler mainHandler = new Handler(Looper.getMainLooper());

  private ModuleLayoutProvider layoutProvider;

  private ModuleManagementView managementView;

  private LayoutConfigStore settingsStore;

  private EventBus eventBus;

  public ModulesManagementOnBoardingPresenterImpl(ModuleManagementView view, ModuleLayoutProvider provider, LayoutConfigStore settingsStore, EventBus eventBus) {
    this.managementView = view;
    this.layoutProvider = provider;
    this.settingsStore = settingsStore;
    this.eventBus = eventBus;
  }

  /**
   * An empty override, so calls to register on this presenter do nothing.
   */
  @Override
  protected void register() {
  }

  @Override
  public void swap(ListRow moduleItem, ListRow other) {
    if ((moduleItem instanceof ModuleItem) && (other instanceof ModuleItem))
      ((ModuleItem) moduleItem).swapWith((ModuleItem) other);
  }

  @Override
  public void skipOnBoarding() {
    eventBus.post(new SkipEvent());
  }

  @Override
  public void finishOnBoarding() {
    // Saved before it is applied, and only then are listeners told through ApplyEvent.
    settingsStore.saveLayout("FeedLayout");
    settingsStore.applyLayout("FeedLayout");
    eventBus.post(new ApplyEvent());
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
  public void onPause() {
    managementView.hideEditControls();
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
  public void shutDownLayoutExecutor() {
    ((ExecutorService) executor).shutdown();
  }

  @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
  public void onStart() {
    managementView.setTitle(R.string.title_feed_on_boarding);
    // load the feed layout off the main thread, then show it on the main thread
    executor.execute(new Runnable() {
      public void run() {
        // setEditMode follows getLayout directly so that it marks the feed rows just built, before
        // the view receives them.
        List<ListSection> sections = layoutProvider.getLayout("FeedLayout");
        layoutProvider.setEditMode(true);
        mainHandler.post(new Runnable() {
          public void run() {
            // The view is touched only on the main thread, after both the build and the edit-mode
            // step have finished.
            managementView.onItemsChanged(sections);
            managementView.showContent();
          }
        });
      }
    });
  }
}
