package ca.torvotix;

import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Carries out HTTP requests for the tasks: the request runs on a network thread while the caller
 * waits at most the given time. A request that takes longer is cancelled.
 */
public class NetworkClient {

	private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

	/**
	 * The response, or null when none came within waitMillis, the request failed to run or the
	 * waiting thread was interrupted. HTTP error statuses come back as responses.
	 */
	public static HttpResponse execute(final HttpRequest request, long waitMillis) {
		Future<HttpResponse> future = NETWORK.submit(request::perform);
		try {
			return future.get(waitMillis, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			request.setCancelled(true);
			future.cancel(true);
			return null;
		} catch (InterruptedException e) {
			request.setCancelled(true);
			future.cancel(true);
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			return null;
		}
	}

	public static HttpResponse send(HttpRequest request, long waitMillis) {
		return execute(request, waitMillis);
	}
}
