package ca.torvotix.common.events;

/**
 * Carries the result code the settings screen sets for its host.
 */
public class ResultEvent {
	public final int resultCode;

	public ResultEvent(int resultCode) {
		this.resultCode = resultCode;
	}
}
