// Stand-in for the vendor SDK's sign-in check result under a second name (outside code, not served by any
// registry): the same record as com.core.app.model.auth.AuthResult.
package com.campus.app.model.auth;

import com.core.app.model.auth.AuthResult;

import java.util.Hashtable;

public class AuthRecord extends AuthResult {

	public AuthRecord(Hashtable root) {
		super(root);
	}
}
