package ca.torvotix.common;

/**
 * Opening hours of a meal as given in the dining feed: start and end ("HHmmssZ"), and extra text
 * that marks restricted access. Any part may be null.
 */
public class TimeRange {
	public String start;
	public String end;
	public String extra;

	public TimeRange() {
	}

	public TimeRange(String start, String end, String extra) {
		this.start = start;
		this.end = end;
		this.extra = extra;
	}
}
