/*
 * Base presenter that ties its EventBus subscription to its lifecycle owner. It registers on
 * ON_CREATE and unregisters on ON_DESTROY through EventBusHelper. Saving and restoring state is
 * left to StateHelper, which receives this instance and the bundle.
 */
package ca.torvotix.common;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;

import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.StateHelper;

public abstract class BasePresenter implements Presenter {

  protected void register() {
    EventBusHelper.registerSafely(this);
  }

  @Override
  public void saveState(Bundle outState) {
    StateHelper.saveStates(this, outState);
  }

  @Override
  public void restoreState(Bundle inState) {
    StateHelper.restoreStates(this, inState);
  }

  protected void unregister() {
    EventBusHelper.unregisterSafely(this);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void onCreate() {
    register();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void onDestroy() {
    unregister();
  }

}
