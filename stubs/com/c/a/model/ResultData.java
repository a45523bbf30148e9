// Stand-in for the vendor SDK's result data (outside code, not served by any registry): a small JSON answer
// read by name, such as the enrollment service's "/auth" check: {"institution": "INST1", ...}.
package com.c.a.model;

import com.mobile.core.model.Body;

import java.util.Hashtable;

public class ResultData extends JsonDocument {

	private ResultData(Hashtable root) {
		super(root);
	}

	/** The answer in a body; an unreadable body gives an empty one. */
	public static ResultData parse(Body body) {
		return new ResultData(parseObject(body));
	}

	public String getValue(String key) {
		return getString(key);
	}
}
