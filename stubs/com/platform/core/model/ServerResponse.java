// Stand-in for the vendor SDK's HTTP response under its second name (outside code, not served by any
// registry). The response is one class, com.c.a.model.HttpResponse, which implements this view of it:
// only the members the app calls through this name.
package com.platform.core.model;

import com.mobile.core.model.Body;

public interface ServerResponse {

	Body getBody();

	int getStatusCode();

	boolean isError();

	String getMessage();

	void setKey(String key);

	String getKey();
}
