// Stand-in for the chat service SDK's exception (outside code, not served by any registry; the SDK's
// obfuscated name is kept as this code sees it).
package com.e.a;

public class s extends Exception {

	public s(String message) {
		super(message);
	}
}
