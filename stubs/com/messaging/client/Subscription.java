// Stand-in for the chat service SDK's followed-entry type (outside code, not served by any registry):
// only the members the app calls.
package com.messaging.client;

/**
 * An entry of the chat service that the signed-in user keeps in a list: its id and the title shown.
 */
public interface Subscription {

	String getId();

	String getTitle();
}
