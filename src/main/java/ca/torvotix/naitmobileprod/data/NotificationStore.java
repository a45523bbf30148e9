package ca.torvotix.naitmobileprod.data;

import ca.torvotix.naitmobileprod.model.AlertFeed;

import com.c.a.model.JsonDocument;
import com.mobile.core.model.Body;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The alerts feed of the push server: a JSON array of notifications, or an object holding it
 * under "alerts". Each notification is a CalendarEvent.
 */
public class NotificationStore extends JsonDocument {

	private final CalendarEvent[] events;

	private NotificationStore(Hashtable root) {
		super(root);
		List<Hashtable> tables = tables(root.get("alerts"));
		events = new CalendarEvent[tables.size()];
		for (int i = 0; i < events.length; i++) {
			events[i] = new CalendarEvent(tables.get(i));
		}
	}

	/**
	 * Parses a response body; null when there is no body.
	 */
	public static NotificationStore parse(Body body) {
		if (body == null) return null;
		return new NotificationStore(parseObject(body, "alerts"));
	}

	public CalendarEvent[] getEvents() {
		return events;
	}

	/**
	 * One notification. Fields as the push server sends them: Id, UniqueId, Action (the action code,
	 * which is also its type and category: "an", "as", "g", "di", "dr", "en", "n", "em" ...), Channel,
	 * Title, Subtitle, Body, HtmlContent, Description, Summary, Label, ButtonLabel, CourseId,
	 * SectionId, ThreadId, MessageId, Url, LinkLabel, Pinned ("true"); times as "/Date(ms)/" or ms:
	 * Date (sent), StartTime, DueDate, PinnedDate. The feed also keeps its own values here
	 * (putExtra), and a selection and visibility state.
	 */
	public static class CalendarEvent extends JsonDocument implements AlertFeed.Alert {
		private boolean selected;
		private boolean visible = true;

		public CalendarEvent(Hashtable root) {
			super(root);
		}

		/** The same id as getUniqueId: the feed, the detail and the read record all key by it. */
		public String getId() {
			return getUniqueId();
		}

		public String getUniqueId() {
			return getString("UniqueId");
		}

		public String getUniqueKey() {
			return getUniqueId();
		}

		public String getKey() {
			return getUniqueId();
		}

		public String getAction() {
			return getString("Action");
		}

		public String getActionCode() {
			return getAction();
		}

		public String getActionType() {
			return getAction();
		}

		public String getType() {
			return getAction();
		}

		public String getCategory() {
			return getAction();
		}

		public String getChannel() {
			return getString("Channel");
		}

		public String getTitle() {
			return getString("Title");
		}

		public String getSubtitle() {
			return getString("Subtitle");
		}

		public String getBody() {
			return getString("Body");
		}

		/**
		 * The body as HTML: HtmlContent, or the plain body when there is none.
		 */
		public String getHtmlContent() {
			String html = getString("HtmlContent");
			return html == null || html.length() == 0 ? getBody() : html;
		}

		public String getDescription() {
			return getString("Description");
		}

		public String getSummary() {
			return getString("Summary");
		}

		public String getLabel() {
			return getString("Label");
		}

		public String getButtonLabel() {
			return getString("ButtonLabel");
		}

		public String getCourseId() {
			return getString("CourseId");
		}

		public String getSectionId() {
			return getString("SectionId");
		}

		public String getThreadId() {
			return getString("ThreadId");
		}

		public String getMessageId() {
			return getString("MessageId");
		}

		public String getUrl() {
			return getString("Url");
		}

		public String getTargetUrl() {
			return getUrl();
		}

		public boolean hasLink() {
			return !isEmpty(getUrl());
		}

		public String getLinkLabel() {
			return getString("LinkLabel");
		}

		public boolean hasLinkLabel() {
			return !isEmpty(getLinkLabel());
		}

		/**
		 * A course notification: one that names its course.
		 */
		public boolean isCourseAction() {
			return !isEmpty(getCourseId());
		}

		/** Sent time in ms, 0 when unknown. */
		public long getTimestamp() {
			return toMillis(getString("Date"));
		}

		/** Start time in ms, 0 when unknown. */
		public long getStartTime() {
			return toMillis(getString("StartTime"));
		}

		/** Time to put in the calendar (a due date) in ms, 0 when there is none. */
		public long getCalendarTime() {
			return toMillis(getString("DueDate"));
		}

		public boolean isPinned() {
			return "true".equalsIgnoreCase(getString("Pinned"));
		}

		/** When the notification was pinned, in ms, 0 when unknown. */
		public long getPinnedTime() {
			return toMillis(getString("PinnedDate"));
		}

		public String getAttribute(String key) {
			return getString(key);
		}

		public void putExtra(String key, int value) {
			put(key, String.valueOf(value));
		}

		public boolean isSelected() {
			return selected;
		}

		public boolean isFlagged() {
			return selected;
		}

		public void setChecked(boolean checked) {
			selected = checked;
		}

		public void toggleSelected() {
			selected = !selected;
		}

		/**
		 * Only items the current filter shows can be selected.
		 */
		public boolean isSelectable() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		private static boolean isEmpty(String s) {
			return s == null || s.length() == 0;
		}

		/**
		 * "/Date(1500000000000)/", "/Date(1500000000000+0100)/" or plain ms; 0 for anything else.
		 */
		private static long toMillis(String value) {
			if (isEmpty(value)) return 0;
			String s = value.trim();
			if (s.startsWith("/Date(")) {
				int end = s.indexOf(')');
				s = s.substring(6, end < 0 ? s.length() : end);
				int zone = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
				if (zone > 0) s = s.substring(0, zone);
			}
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
