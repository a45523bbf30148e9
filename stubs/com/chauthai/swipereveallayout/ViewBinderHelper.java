// Stand-in for the ViewBinderHelper of com.chauthai.swipe-reveal-layout (outside code, not served by
// any registry): keeps the open/closed and locked state of recycled SwipeRevealLayout rows by the
// row's id. Only the members the app calls.
package com.chauthai.swipereveallayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

	private final Map<String, Boolean> openStates = Collections.synchronizedMap(new HashMap<String, Boolean>());
	private final Map<String, SwipeRevealLayout> layouts = Collections.synchronizedMap(new HashMap<String, SwipeRevealLayout>());
	private final Set<String> lockedIds = Collections.synchronizedSet(new HashSet<String>());
	private boolean openOnlyOne;

	/** With true, opening a row closes every other open row. */
	public void setOpenOnlyOne(boolean openOnlyOne) {
		this.openOnlyOne = openOnlyOne;
	}

	/** Binds a (possibly recycled) row to the item id and restores that item's state. */
	public void bind(final SwipeRevealLayout layout, final String id) {
		// A recycled row no longer belongs to the id it showed before.
		layouts.values().remove(layout);
		layouts.put(id, layout);
		layout.setLockDrag(lockedIds.contains(id));
		layout.setStateListener(null);
		if (Boolean.TRUE.equals(openStates.get(id))) {
			layout.open(false);
		} else {
			layout.close(false);
		}
		layout.setStateListener(new SwipeRevealLayout.StateListener() {
			@Override
			public void onStateChanged(SwipeRevealLayout l, boolean open) {
				openStates.put(id, open);
				if (open && openOnlyOne) {
					closeOthers(id);
				}
			}
		});
	}

	public void closeLayout(String id) {
		openStates.put(id, false);
		SwipeRevealLayout layout = layouts.get(id);
		if (layout != null) {
			layout.close(true);
		}
	}

	/** The rows of these ids can't be swiped until unlocked. */
	public void lockSwipe(String... ids) {
		setLocked(true, ids);
	}

	public void unlockSwipe(String... ids) {
		setLocked(false, ids);
	}

	private void setLocked(boolean lock, String... ids) {
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			if (lock) {
				lockedIds.add(id);
			} else {
				lockedIds.remove(id);
			}
			SwipeRevealLayout layout = layouts.get(id);
			if (layout != null) {
				layout.setLockDrag(lock);
			}
		}
	}

	private void closeOthers(String keepId) {
		Map<String, SwipeRevealLayout> copy;
		synchronized (layouts) {
			copy = new HashMap<>(layouts);
		}
		for (Map.Entry<String, SwipeRevealLayout> e : copy.entrySet()) {
			if (!e.getKey().equals(keepId) && e.getValue().isOpened()) {
				openStates.put(e.getKey(), false);
				e.getValue().close(true);
			}
		}
	}
}
