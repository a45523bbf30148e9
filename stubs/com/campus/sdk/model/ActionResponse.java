// Stand-in for the vendor SDK's registration-service response under this name (outside code, not
// served by any registry): members and JSON shape are ServiceResponse's.
package com.campus.sdk.model;

import com.core.config.model.ServiceResponse;

import java.util.Hashtable;

public class ActionResponse extends ServiceResponse {

	public ActionResponse(Hashtable root) {
		super(root);
	}
}
