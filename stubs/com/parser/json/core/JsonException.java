// Stand-in for the vendor SDK's small JSON library (outside code, not served by any registry): the error
// thrown when a text is not the JSON expected.
package com.parser.json.core;

public class JsonException extends Exception {

	public JsonException(String message) {
		super(message);
	}
}
