// Stand-in for the vendor SDK's sign-in check results under a third name (outside code, not served by any
// registry): AuthInfo.Item is the same record as com.core.app.model.auth.AuthResult.
package com.mobile.core.model;

import com.core.app.model.auth.AuthResult;

import java.util.Hashtable;

public class AuthInfo {

	public static class Item extends AuthResult {

		public Item(Hashtable root) {
			super(root);
		}
	}
}
