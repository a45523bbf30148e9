/*
 * List row that adapts a notification for display, with view type 10. Each text getter reads the
 * notification on every call, cleans the text and returns "" for empty input.
 */
package ca.torvotix.feedview.model;

import android.text.TextUtils;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;

public class NotificationItem extends ListRow {
    public final List<ActionEvent> actions;
    public final CalendarEvent notification;
    /**
     * A mutable flag kept on the row, apart from the notification itself.
     */
    public boolean selected;

    public NotificationItem(CalendarEvent calendarEvent, List<ActionEvent> actions) {
        this.notification = calendarEvent;
        this.actions = actions;
    }

    private String stripHtml(String text) {
        // Jsoup.clean with an empty Whitelist drops every tag and keeps only the text, and the
        // line breaks are then removed.
        return stripNewlines(Jsoup.clean(text, new Whitelist()));
    }

    private String stripNewlines(String text) {
        // Line breaks are deleted, not turned into spaces, so "a\r\nb" becomes "ab"; \r\n is
        // matched first so the pair counts as one break.
        return text.replaceAll("\\r\\n|\\r|\\n", "");
    }

    public long getTimestamp() {
        return this.notification.getTimestamp();
    }

    @Override
    public int getViewType() {
        return 10;
    }

    public String getDescription() {
        // Only the description is stripped of markup; body and summary only lose line breaks.
        return TextUtils.isEmpty(this.notification.getDescription()) ? "" : stripHtml(this.notification.getDescription());
    }

    public String getSubtitle() {
        return "";
    }

    public String getBody() {
        return TextUtils.isEmpty(this.notification.getBody()) ? "" : stripNewlines(this.notification.getBody());
    }

    public String getLabel() {
        return this.notification.getLabel();
    }

    public String getSummary() {
        return TextUtils.isEmpty(this.notification.getSummary()) ? "" : stripNewlines(this.notification.getSummary());
    }

    public boolean isRead() {
        return this.notification.isSelected();
    }

    public boolean isPinned() {
        return this.notification.isPinned();
    }
}
