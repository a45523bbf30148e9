// Stand-in for the vendor SDK's binary content (outside code, not served by any registry): the bytes of a
// response body (e.g. an image).
package com.platform.core.model;

import com.mobile.core.model.Body;

public class BinaryContent {

	private final byte[] bytes;

	private BinaryContent(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The content of a response body; null for a missing or empty body. */
	public static BinaryContent from(Body body) {
		if (body == null || body.getBytes().length == 0) {
			return null;
		}
		return new BinaryContent(body.getBytes());
	}

	public byte[] getBytes() {
		return bytes;
	}
}
