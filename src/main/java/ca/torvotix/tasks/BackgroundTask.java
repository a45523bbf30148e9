package ca.torvotix.tasks;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * A task whose work runs in runInBackground and whose result arrives in onResult on the main
 * thread.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {

	protected abstract Object runInBackground(Object[] params);

	/** Called on the main thread with what runInBackground returned. */
	protected void onResult(Object result) {
	}

	@Override
	protected Object doInBackground(Object... params) {
		return runInBackground(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onResult(result);
	}

	public BackgroundTask executeOn(Executor executor, Object... params) {
		executeOnExecutor(executor, params);
		return this;
	}

	/** Runs the task on the shared thread pool. */
	public BackgroundTask start() {
		return executeOn(THREAD_POOL_EXECUTOR);
	}
}
