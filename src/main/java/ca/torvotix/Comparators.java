package ca.torvotix;

import java.util.Comparator;

import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.feeds.item.FeedItem;
import ca.torvotix.naitmobileprod.data.NotificationStore;

import com.appkit.core.model.AssignmentItem;
import com.c.a.model.BannerResponse;
import com.c.a.model.Section;
import com.c.a.util.AppUtils;
import com.campus.app.model.CareerResponse;
import com.mobile.framework.model.ItemResult;

/**
 * The comparators the screens sort with, by the names they use. Where one is the same order as a
 * comparator of ca.torvotix.comparators, it is that comparator.
 */
public final class Comparators {

	private Comparators() {
	}

	private static int order(String a, String b) {
		if (a == null) return b == null ? 0 : 1;
		if (b == null) return -1;
		return a.compareToIgnoreCase(b);
	}

	/** Announcements (feed items) newest first. */
	public static class AnnouncementComparator extends ca.torvotix.comparators.Descending {
	}

	/** Assignments by due date, earliest first. */
	public static class AssignmentComparator implements Comparator<AssignmentItem.Entry> {
		@Override
		public int compare(AssignmentItem.Entry a, AssignmentItem.Entry b) {
			return Long.compare(AppUtils.parseTimestamp(a.getString("DueDate")),
					AppUtils.parseTimestamp(b.getString("DueDate")));
		}
	}

	/** Buildings by name. */
	public static class BuildingComparator extends ca.torvotix.comparators.BuildingComparator {
	}

	/** Notifications of a date group newest first. */
	public static class ByTime extends ca.torvotix.comparators.EventOrder {
	}

	/** Campus places by campus, then name. */
	public static class CampusComparator extends ca.torvotix.comparators.CampusComparator {
	}

	/** Academic careers by name. */
	public static class CareerComparator implements Comparator<CareerResponse.Career> {
		@Override
		public int compare(CareerResponse.Career a, CareerResponse.Career b) {
			int c = order(a.getName(), b.getName());
			return c != 0 ? c : order(a.getCode(), b.getCode());
		}
	}

	/** Contacts by last name, then first name. */
	public static class ContactComparator extends ca.torvotix.comparators.ResultComparator {
	}

	/** Discussion entries in date order. */
	public static class DateComparator extends ca.torvotix.comparators.DateComparator {
	}

	/** Mail messages newest first. */
	public static class EmailMessageComparator implements Comparator<EmailMessage> {
		@Override
		public int compare(EmailMessage a, EmailMessage b) {
			return Long.compare(b.getTimestamp(), a.getTimestamp());
		}
	}

	/** Dining halls by name. */
	public static class EntryComparator extends ca.torvotix.comparators.BuildingComparator {
	}

	/** Public feed items newest first. */
	public static class FeedItemComparator implements Comparator<FeedItem> {
		@Override
		public int compare(FeedItem a, FeedItem b) {
			return Long.compare(b.getTimestamp(), a.getTimestamp());
		}
	}

	/**
	 * Module entries by position (see comparators.ItemComparator), or dining halls by name: typed
	 * Object because both are kept in sets sorted with it.
	 */
	public static class ItemComparator implements Comparator<Object> {
		private final ca.torvotix.comparators.ItemComparator items = new ca.torvotix.comparators.ItemComparator();
		private final ca.torvotix.comparators.BuildingComparator places = new ca.torvotix.comparators.BuildingComparator();

		@Override
		public int compare(Object a, Object b) {
			if (a instanceof CourseListItem) {
				return items.compare((CourseListItem) a, (CourseListItem) b);
			}
			return places.compare((Section.CampusRole) a, (Section.CampusRole) b);
		}
	}

	/** Due-date items, earliest first. */
	public static class ItemComparator2 implements Comparator<ItemResult.Item> {
		@Override
		public int compare(ItemResult.Item a, ItemResult.Item b) {
			return Long.compare(AppUtils.parseTimestamp(a.getString("dueDate")),
					AppUtils.parseTimestamp(b.getString("dueDate")));
		}
	}

	/** Agenda items in time order. */
	public static class LegacyItemComparator extends ca.torvotix.comparators.LegacyItemComparator {
	}

	/** Map locations by name. */
	public static class LocationComparator extends ca.torvotix.comparators.BuildingComparator {
	}

	/** Buildings by name. */
	public static class NameComparator extends ca.torvotix.comparators.BuildingComparator {
	}

	/** Term keys in alphabetical order. */
	public static class SectionComparator extends ca.torvotix.comparators.SectionComparator {
	}

	/** Enrollment terms by start, then name. */
	public static class TermComparator implements Comparator<BannerResponse.Banner> {
		@Override
		public int compare(BannerResponse.Banner a, BannerResponse.Banner b) {
			int c = Long.compare(a.getStart(), b.getStart());
			return c != 0 ? c : order(a.getName(), b.getName());
		}
	}
}
