// Stand-in for the vendor SDK's HTTP request (outside code, not served by any registry): only the members the
// app calls. perform() carries the request out through HttpURLConnection; the app's NetworkClient calls it
// and waits for the result.
package com.c.a.model;

import android.util.Base64;

import com.mobile.core.model.Body;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	/** Mode 2: a forced reload, which must not be answered from a cache. */
	public static final int MODE_RELOAD = 2;

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final String url;
	private Credentials auth;
	private boolean keepAlive;
	private int mode;
	private int requestType;
	private int retryCount = 1;
	private int method = METHOD_GET;
	private JsonDocument body;
	private boolean rawResponse;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	public HttpRequest(String url) {
		this.url = url;
	}

	public HttpRequest(String url, Credentials auth) {
		this.url = url;
		this.auth = auth;
	}

	/** Sends the user name and password as HTTP Basic authorization. */
	public void setAuth(Credentials auth) {
		this.auth = auth;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * The kind of request (2004 feed, 2006 config/text, 2007 image, 2009 data); a tag, not a number of
	 * milliseconds: every kind uses the same connect and read timeouts.
	 */
	public void setTimeout(int requestType) {
		this.requestType = requestType;
	}

	public void setRequestType(int requestType) {
		setTimeout(requestType);
	}

	/** How many times the call is tried when the connection fails (at least once). */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/** METHOD_GET (0) or METHOD_POST (1). */
	public void setMethod(int method) {
		this.method = method;
	}

	/** The JSON body of a POST (the method is set separately). */
	public void setBody(JsonDocument body) {
		this.body = body;
	}

	/** A JSON body that makes the request a POST. */
	public void setPayload(JsonDocument payload) {
		this.body = payload;
		this.method = METHOD_POST;
	}

	/** A plain call to an outside service: no credentials and no app headers are sent. */
	public void setRawResponse(boolean rawResponse) {
		this.rawResponse = rawResponse;
	}

	/**
	 * Cancels the call in progress: it is disconnected and perform() returns null. A request marked before
	 * it is performed is still sent (BadgesTask marks its requests so).
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		HttpURLConnection c = connection;
		if (cancelled && c != null) {
			c.disconnect();
		}
	}

	/**
	 * Carries out the request on the calling thread. Returns the response (also for HTTP error
	 * statuses and connection failures, which it reports through isError()), or null when cancelled.
	 */
	public HttpResponse perform() {
		cancelled = false;
		HttpResponse response = null;
		int attempts = Math.max(1, retryCount);
		for (int i = 0; i < attempts && !cancelled; i++) {
			try {
				response = performOnce();
				break;
			} catch (IOException e) {
				response = new HttpResponse(0, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
			}
		}
		return cancelled ? null : response;
	}

	private HttpResponse performOnce() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		connection = c;
		try {
			c.setConnectTimeout(CONNECT_TIMEOUT_MS);
			c.setReadTimeout(READ_TIMEOUT_MS);
			c.setInstanceFollowRedirects(true);
			boolean reload = mode == MODE_RELOAD;
			c.setUseCaches(!reload);
			if (reload) {
				c.setRequestProperty("Cache-Control", "no-cache");
			}
			c.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
			if (!rawResponse && auth != null && auth.getUsername() != null && auth.getUsername().length() > 0) {
				String pair = auth.getUsername() + ":" + (auth.getPassword() == null ? "" : auth.getPassword());
				c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			if (method == METHOD_POST) {
				c.setRequestMethod("POST");
				byte[] out = (body == null ? "{}" : body.toString()).getBytes("UTF-8");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				c.setFixedLengthStreamingMode(out.length);
				OutputStream os = c.getOutputStream();
				try {
					os.write(out);
				} finally {
					os.close();
				}
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] data = in == null ? new byte[0] : readAll(in);
			String reason = c.getResponseMessage();
			return new HttpResponse(status, reason, new Body(data));
		} finally {
			connection = null;
			c.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
