/*
 * Abstract holder of a static notifyItems call pairing an ItemsListener with a raw list.
 */
package ca.torvotix.common.interfaces;

import java.util.List;

public abstract class ItemsNotifier {
    public static void notifyItems(ItemsListener listener, List items) {
    }
}
