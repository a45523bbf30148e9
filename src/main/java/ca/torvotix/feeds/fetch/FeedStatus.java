/*
 * Names the configuration, syncing and filtering states a feed can be in.
 */
package ca.torvotix.feeds.fetch;

public enum FeedStatus {
    NOT_CONFIGURED,
    CONFIGURED,
    SYNCING,
    FILTERING,
    NOT_FILTERING
}
