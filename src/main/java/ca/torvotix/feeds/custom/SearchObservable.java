/*
 * Carries a search state: whether there are items, whether filtering has finished, and the search
 * term. Equality, hashing and the text form are all built from these three fields.
 */
package ca.torvotix.feeds.custom;

import kotlin.jvm.internal.Intrinsics;

public final class SearchObservable {
    private boolean hasItems;

    private String searchTerm;

    public final boolean getHasItems() {
        return hasItems;
    }

    public final boolean getFilteringComplete() {
        return filteringComplete;
    }

    public final String getSearchTerm() {
        return searchTerm;
    }

    public SearchObservable( final boolean hasItems,  final boolean filteringComplete,  String searchTerm) {
        super();
        this.hasItems = hasItems;
        this.filteringComplete = filteringComplete;
        this.searchTerm = searchTerm;
    }

    private boolean filteringComplete;


    @Override
    public boolean equals(final Object object) {
        // The same instance is equal at once. Otherwise all three fields must match, with two null
        // search terms counted as equal.
        if (this != object) {
            if (object instanceof SearchObservable) {
                SearchObservable other = (SearchObservable) object;
                if(hasItems == other.hasItems) {
                    if(filteringComplete == other.filteringComplete) {
                        if(Intrinsics.areEqual(searchTerm, other.searchTerm)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines the fields in order with multiplier 31, booleans as 1 or 0. For
        // hasItems true, filtering false and a null term it is (1*31+0)*31+0 = 961.
        int hasItems = this.hasItems ? 1 : 0;
        int result = (hasItems != 0 ? 1 : hasItems) * 31;
        boolean isFilteringComplete = this.filteringComplete;
        if (isFilteringComplete) {
            isFilteringComplete = true;
        }
        String str = this.searchTerm;
        return ((result + (isFilteringComplete ? 1 : 0)) * 31) + (str != null ? str.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SearchObservable(hasItems=" + this.hasItems + ", isFilteringComplete=" + this.filteringComplete + ", searchTerm=" + this.searchTerm + ")";
    }
}
