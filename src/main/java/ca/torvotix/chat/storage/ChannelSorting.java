/*
 * Orders channel records by provider, then short name, then newest update first, then title,
 * comparing every text key case-insensitively. compare casts both arguments to ChannelInfo, so any
 * other element type throws ClassCastException during a sort.
 */
package ca.torvotix.chat.storage;

import ca.torvotix.chat.model.ChannelInfo;

import java.util.Comparator;

public class ChannelSorting {

    public static class ChannelComparator implements Comparator {

        public int compareChannels(ChannelInfo m1, ChannelInfo m2) {
            int rc = 0;
            // A null provider becomes "0000", which sorts before providers that begin with a
            // letter.
            String thisProv =
                m1.getProvider() == null ? "0000" : m1.getProvider();
            String thatProv =
                m2.getProvider() == null ? "0000" : m2.getProvider();
            rc = thisProv.compareToIgnoreCase(thatProv);
            if (rc == 0) {
                // A null short name becomes "ZZZZ", which places it after names starting with the
                // letters a to y within the same provider.
                String thisShortName = m1.getShortName() == null ? "ZZZZ" : m1.getShortName().toLowerCase();
                String thatShortName = m2.getShortName() == null ? "ZZZZ" : m2.getShortName().toLowerCase();
                rc = thisShortName.compareToIgnoreCase(thatShortName);
                if (rc == 0) {
                    // Most recently updated first
                    long m1Sort = m1.getLastUpdated();
                    long m2Sort = m2.getLastUpdated();
                    // Sorting by time is descending: lastUpdated 200 against 100 gives -1, so the
                    // 200 record comes first. Comparing the values instead of subtracting them
                    // avoids long-to-int overflow.
                    if (m1Sort == m2Sort) {
                        rc = 0;
                    } else if (m1Sort > m2Sort) {
                        rc = -1;
                    } else {
                        rc = 1;
                    }
                    if (rc == 0) {
                        // Final tie-break; records equal on all four keys compare as 0 and keep
                        // their relative order in a stable sort.
                        String thisName = m1.getTitle() == null ? "0000" :  m1.getTitle().toLowerCase();
                        String thatName = m2.getTitle() == null ? "0000" : m2.getTitle().toLowerCase();
                        rc = thisName.compareToIgnoreCase(thatName);
                    }
                }
            }
            return rc;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareChannels((ChannelInfo)obj1, (ChannelInfo)obj2);
        }

    }
}
