package ca.torvotix.ui;

import com.c.a.model.Campus.Contact;

/**
 * The host of a directory list: it shows the selected contact (kept in AppState.currentContact)
 * and removes contacts from the user's list.
 */
public interface DirectoryCallbacks {

	void onContactSelected(Contact contact, int position);

	void onContactDeselected(Contact contact, int position);

	/** A row with the given label was chosen. */
	void onStringSelected(String item, int position);

	void requestLogin();

	default void selectContact(Contact contact, int position) {
		onContactSelected(contact, position);
	}

	default void showContactDetail(String title, int position) {
		onStringSelected(title, position);
	}

	default void removeContact(Contact contact, int position) {
		onContactDeselected(contact, position);
	}
}
