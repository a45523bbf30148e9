// Stand-in for the vendor SDK's text result (outside code, not served by any registry): a response body read
// as UTF-8 text (the campus config XML, the institution list).
package com.c.a.model;

import com.mobile.core.model.Body;

public class TextResult {

	private final String text;

	private TextResult(String text) {
		this.text = text;
	}

	public static TextResult parse(Body body) {
		return new TextResult(body == null ? null : body.toString());
	}

	public static TextResult from(Body body) {
		return parse(body);
	}

	public String getText() {
		return text;
	}
}
