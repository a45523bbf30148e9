// Stand-in for the vendor SDK's HTTP response body (outside code, not served by any registry): the raw
// bytes of a response; toString() gives them as UTF-8 text, which the SDK's parse(Body) methods read.
// It is one of the SDK's parse results (com.c.a.model.ParseResult).
package com.mobile.core.model;

import com.c.a.model.ParseResult;

import java.nio.charset.Charset;

public class Body extends ParseResult {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final byte[] data;

	public Body(byte[] data) {
		this.data = data == null ? new byte[0] : data;
	}

	/** The raw bytes (e.g. an image). */
	public byte[] getBytes() {
		return data;
	}

	/** The body as UTF-8 text. */
	@Override
	public String toString() {
		return new String(data, UTF_8);
	}
}
