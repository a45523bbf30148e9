// Stand-in for the vendor SDK's image result (outside code, not served by any registry): the bytes of an
// image response body.
package com.mobile.core.model;

public class ImageResult {

	private final byte[] bytes;

	private ImageResult(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The image held by a response body; null for a missing or empty body. */
	public static ImageResult parse(Body body) {
		if (body == null || body.getBytes().length == 0) {
			return null;
		}
		return new ImageResult(body.getBytes());
	}

	public byte[] getBytes() {
		return bytes;
	}
}
