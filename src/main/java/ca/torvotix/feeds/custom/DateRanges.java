/*
 * Answers whether a millisecond timestamp falls today, yesterday, in the current or previous
 * Monday-to-Sunday week, or in the current month, all compared as calendar days in the default
 * time zone. The outer class exposes the week-bound getters. The companion checker either forwards
 * to those getters or reads the clock itself, so callers reach every check through
 * DateRanges.companion.
 */
package ca.torvotix.feeds.custom;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.ReadablePartial;

/**
 * Day and week bounds are computed from the current clock on each call, in the default time zone, so
 * they move if the process outlives the day.
 */
public final class DateRanges {

    public static final DateRangeChecker companion = new DateRangeChecker(null);

    private final static DateTime today;
    private final static DateTime yesterday;
    private final static LocalDate thisWeekStart;
    private final static LocalDate thisWeekEnd;
    private final static LocalDate lastWeekStart;
    private final static LocalDate lastWeekEnd;

    public static final DateTime getToday() {
        return DateTime.now();
    }

    public static final LocalDate getThisWeekStart() {
        // withDayOfWeek(1) moves to the Monday of the current ISO week, keeping the time of day,
        // and toLocalDate drops the time. On a Wednesday this gives the Monday two days earlier.
        return DateTime.now().withDayOfWeek(1).toLocalDate();
    }

    public static final LocalDate getThisWeekEnd() {
        // Six days after Monday is Sunday, so the week covers seven days counting both ends.
        return getThisWeekStart().plusDays(6);
    }


    public static final LocalDate getLastWeekStart() {
        // minusWeeks(1) gives the Monday seven days earlier. Together with getLastWeekEnd, this
        // spans the seven days just before this week's start.
        return getThisWeekStart().minusWeeks(1);
    }

    public static final LocalDate getLastWeekEnd() {
        return getLastWeekStart().plusDays(6);
    }
    public static final class DateRangeChecker {


        public final DateTime getToday() {
            return DateRanges.getToday();
        }

        /**
         * Both sides are dates in the default zone, so any time on the same calendar day matches,
         * whatever the hour.
         */
        public final boolean isToday(long dateInMillis) {
            return LocalDate.now().equals(new LocalDate(dateInMillis));
        }

        public final LocalDate getThisWeekStart() {
            return DateRanges.getThisWeekStart();
        }

        public final boolean isYesterday(long dateInMillis) {
            return Intrinsics.areEqual(LocalDate.now().minusDays(1), new LocalDate(dateInMillis));
        }

        public final LocalDate getThisWeekEnd() {
            return DateRanges.getThisWeekEnd();
        }

        /**
         * Both ends are inclusive: the Monday and the Sunday match through isEqual, and the days
         * between match through isAfter and isBefore. On a Wednesday, timestamps from the Monday
         * two days back to the Sunday four days ahead return true.
         */
        public final boolean isInThisWeek(long dateInMillis) {
            LocalDate localDate = new DateTime(dateInMillis).toLocalDate();
            return localDate.isEqual((ReadablePartial) DateRanges.getThisWeekStart()) || localDate.isEqual((ReadablePartial) DateRanges.getThisWeekEnd()) || (localDate.isAfter((ReadablePartial) DateRanges.getThisWeekStart()) && localDate.isBefore((ReadablePartial) DateRanges.getThisWeekEnd()));
        }

        public final LocalDate getLastWeekStart() {
            return DateRanges.getLastWeekStart();
        }

        /**
         * Same inclusive test against the previous week, from the Monday seven days before this
         * week's start to the Sunday one day before it.
         */
        public final boolean isInLastWeek(long dateInMillis) {
            LocalDate localDate = new DateTime(dateInMillis).toLocalDate();
            return localDate.isEqual((ReadablePartial) DateRanges.getLastWeekStart()) || localDate.isEqual((ReadablePartial) DateRanges.getLastWeekEnd()) || (localDate.isAfter((ReadablePartial) DateRanges.getLastWeekStart()) && localDate.isBefore((ReadablePartial) DateRanges.getLastWeekEnd()));
        }

        public final LocalDate getLastWeekEnd() {
            return DateRanges.getLastWeekEnd();
        }

        /**
         * Compares month and year against today from the current clock.
         */
        public final boolean isThisMonth(long dateInMillis) {
            // Both month and year must match, so the same month of an earlier year returns false.
            DateTime date = new DateTime(dateInMillis);
            int monthOfYear = date.getMonthOfYear();
            DateTime dateToday = getToday();
            Intrinsics.checkExpressionValueIsNotNull(dateToday, "dateToday");
            return monthOfYear == dateToday.getMonthOfYear() && date.getYear() == getToday().getYear();
        }

        private DateRangeChecker() {
        }

        /**
         * Called with null to create the companion field; the marker argument is ignored.
         */
        public DateRangeChecker(DefaultConstructorMarker marker) {
            this();
        }

    }

    static {
        today = DateTime.now();
        yesterday = today.minusDays(1);
        thisWeekStart = today.withDayOfWeek(1).toLocalDate();
        thisWeekEnd = thisWeekStart.plusDays(6);
        lastWeekStart = thisWeekStart.minusWeeks(1);
        lastWeekEnd = lastWeekStart.plusDays(6);
    }
}
