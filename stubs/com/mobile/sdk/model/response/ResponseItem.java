// Stand-in for the vendor SDK's sign-in check result under a fourth name (outside code, not served by any
// registry): the same record as com.core.app.model.auth.AuthResult.
package com.mobile.sdk.model.response;

import com.core.app.model.auth.AuthResult;

import java.util.Hashtable;

public class ResponseItem extends AuthResult {

	public ResponseItem(Hashtable root) {
		super(root);
	}
}
