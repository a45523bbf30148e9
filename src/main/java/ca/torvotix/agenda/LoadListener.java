/*
 * Contract between a loader and its screen: load starts a keyed fetch, cancel stops it, and
 * Callbacks receives start, progress and outcome and supplies a Context.
 */
package ca.torvotix.agenda;

import android.content.Context;

public interface LoadListener
  {
  void load(String requestKey, String sourceId, boolean forceRefresh, boolean flag);

  void cancel();

  default void release()
    {
    }

  interface Callbacks
    {
    void onLoadStarted(String requestKey);

    void onLoadFinished(String requestKey, Object[] items);

    void onLoadComplete(String requestKey, Object[] items);

    void onLoadCancelled(String requestKey);

    void onProgress(Object... params);

    Context getContext();
    }
  }
