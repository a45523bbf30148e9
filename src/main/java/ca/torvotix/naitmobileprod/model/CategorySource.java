package ca.torvotix.naitmobileprod.model;

import com.c.a.model.JsonDocument;

/**
 * A notification category (or chat channel) record, stored as JSON with string flags: id, key,
 * title, isActive (shown in the app), isPushActive (pushed), isPrivate, localChange and
 * pushChange (a change not yet sent to the push server), modified, lastUpdated.
 */
public class CategorySource extends JsonDocument {

	public CategorySource(JsonDocument document) {
		super(document == null ? null : document.getRoot());
	}

	public void setString(String key, String value) {
		put(key, value);
	}

	public void setLong(String key, long value) {
		put(key, String.valueOf(value));
	}

	public boolean getBoolean(String key) {
		return "true".equalsIgnoreCase(getString(key));
	}

	private void setBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public String getId() {
		return getString("id");
	}

	public String getKey() {
		return getString("key");
	}

	public String getValue() {
		return getString("isActive");
	}

	public boolean isActive() {
		return getBoolean("isActive");
	}

	public boolean isEnabled() {
		return isActive();
	}

	public boolean isPushActive() {
		return getBoolean("isPushActive");
	}

	public boolean isLocalPaused() {
		return !isActive();
	}

	public void setLocalPaused(boolean paused) {
		setBoolean("isActive", !paused);
	}

	public boolean isPushPaused() {
		return !isPushActive();
	}

	public void setPushPaused(boolean paused) {
		setBoolean("isPushActive", !paused);
	}

	public boolean hasLocalChange() {
		return getBoolean("localChange");
	}

	public void setLocalChange(boolean changed) {
		setBoolean("localChange", changed);
	}

	public boolean hasPushChange() {
		return getBoolean("pushChange");
	}

	public void setPushChange(boolean changed) {
		setBoolean("pushChange", changed);
	}

	public void setModified(boolean modified) {
		setBoolean("modified", modified);
	}

	public String getName() {
		return getString("title");
	}

	/**
	 * The push switch shows the stored state with a pending change applied; choosing the stored
	 * state again drops the change, so a sync sends only real toggles.
	 */
	public boolean isPushEnabled() {
		return isPushActive() != hasPushChange();
	}

	public void setPushEnabled(boolean enabled) {
		setPushChange(enabled != isPushActive());
	}

	/** A channel is available when the record carries its flag. */
	public boolean isPushAvailable() {
		return getString("isPushActive") != null;
	}

	public void setPushDirty(boolean dirty) {
		setModified(dirty);
	}

	/** The email row of a category edits its local (in-app) channel, as the push row edits push. */
	public boolean isEmailEnabled() {
		return isActive() != hasLocalChange();
	}

	public void setEmailEnabled(boolean enabled) {
		setLocalChange(enabled != isActive());
	}

	public boolean isEmailAvailable() {
		return getString("isActive") != null;
	}

	public void setEmailDirty(boolean dirty) {
		setModified(dirty);
	}
}
