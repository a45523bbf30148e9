package ca.torvotix;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** The executor the screens run their background tasks on; T is the result type of the work handed to it. */
public class AppExecutors<T> {

	/** The shared pool of the app's background tasks. */
	public static Executor getExecutor() {
		return AsyncTask.THREAD_POOL_EXECUTOR;
	}

	/** Runs the work on the shared pool. */
	public void execute(Runnable work) {
		getExecutor().execute(work);
	}

	/** Runs the work on the shared pool; its result comes through the returned future. */
	public Future<T> submit(Callable<T> work) {
		FutureTask<T> task = new FutureTask<T>(work);
		getExecutor().execute(task);
		return task;
	}
}
