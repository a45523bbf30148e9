package ca.torvotix.naitmobileprod.ui.contracts;

import java.lang.ref.WeakReference;

import ca.torvotix.tasks.BaseTask;

/**
 * Stores task listeners by string key and returns them as weak references.
 */
public interface ListenerRegistry {

  WeakReference<BaseTask> getListener(String key);

  void addListener(String key, BaseTask taskOrCallback);

}
