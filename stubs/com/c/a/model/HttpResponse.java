// Stand-in for the vendor SDK's HTTP response (outside code, not served by any registry): what
// HttpRequest.perform() returns (and so what the app's NetworkClient hands back), with only the members the
// app calls. The app also sees it through com.platform.core.model.ServerResponse.
package com.c.a.model;

import com.mobile.core.model.Body;
import com.platform.core.model.ServerResponse;

public class HttpResponse implements ServerResponse {

	private final int statusCode;
	private final String message;
	private final Body body;
	private String key;

	/** status 0 with a null body: the connection failed (message says why). */
	public HttpResponse(int statusCode, String message, Body body) {
		this.statusCode = statusCode;
		this.message = message;
		this.body = body;
	}

	/** The body (also of an error status), or null when the connection failed. */
	public Body getBody() {
		return body;
	}

	public Body getData() {
		return body;
	}

	/** The HTTP status; 0 when the connection failed. */
	public int getStatusCode() {
		return statusCode;
	}

	public int getCode() {
		return statusCode;
	}

	/** The HTTP reason phrase, or why the connection failed. */
	public String getMessage() {
		return message;
	}

	public String getReason() {
		return message;
	}

	/** True when the call failed or the status is not 2xx. */
	public boolean isError() {
		return !isSuccessful();
	}

	public boolean hasError() {
		return isError();
	}

	public boolean isSuccessful() {
		return statusCode >= 200 && statusCode < 300;
	}

	public boolean isSuccess() {
		return isSuccessful();
	}

	/** "HTTP <status> <reason>", the connection failure, or null when the call succeeded. */
	public String getErrorMessage() {
		if (isSuccessful()) {
			return null;
		}
		if (statusCode == 0) {
			return message;
		}
		return "HTTP " + statusCode + (message == null ? "" : " " + message);
	}

	/** A tag the caller keeps with the response (e.g. the section it was fetched for). */
	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setCourseId(String courseId) {
		setKey(courseId);
	}

	public String getCourseId() {
		return getKey();
	}
}
