// Stand-in for the vendor SDK's sign-in check result (outside code, not served by any registry): the
// record type of the results an enrollment auth check hands back. The app reads no member of it (it acts
// on the cached password only), so it holds just the answer's document.
package com.core.app.model.auth;

import com.c.a.model.JsonDocument;

import java.util.Hashtable;

public class AuthResult extends JsonDocument {

	public AuthResult(Hashtable root) {
		super(root);
	}
}
