// Stand-in for the vendor SDK's registration-service response (outside code, not served by any
// registry): only the members the app calls. A JSON object read into a JsonDocument (objects are
// Hashtables, arrays HashtableLists). Action replies (enroll, drop, cart, swap) carry
//   {"status":{"responseCode":"0","responseMessage":"Enrolled in ACCT 101"}}
// where responseCode (a string) "0" is success, "201" success pending approval (waitlist) and
// anything else a failure, and responseMessage is a string or a list of strings. List replies carry
// their rows under one key (see ClassSection, PlanItem and the *Response models).
package com.core.config.model;

import com.c.a.model.JsonDocument;
import com.mobile.core.model.Body;
import com.platform.core.json.JsonReader;

import java.util.Hashtable;
import java.util.List;

public class ServiceResponse extends JsonDocument {

	public ServiceResponse(Hashtable root) {
		super(root);
	}

	/** Reads a response body; null when the body is not a JSON object. */
	public static ServiceResponse parse(Body body) {
		Object parsed = (body == null) ? null : new JsonReader().parse(body.toString());
		return (parsed instanceof Hashtable) ? new ServiceResponse((Hashtable) parsed) : null;
	}

	public Object getValue(String key) {
		return get(key);
	}

	/** The objects of a list member, the rows the list models are built from; empty when missing. */
	public Hashtable[] getRows(String key) {
		List<Hashtable> rows = tables(get(key));
		return rows.toArray(new Hashtable[0]);
	}
}
