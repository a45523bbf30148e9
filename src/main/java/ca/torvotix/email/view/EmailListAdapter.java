package ca.torvotix.email.view;

import android.support.constraint.Guideline;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.Comparators;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.email.AdapterListener;
import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.cache.EmailPrefs;
import ca.torvotix.email.cache.HtmlUtils;
import ca.torvotix.email.cache.MessageCache;
import ca.torvotix.email.cache.MuteCache;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Sections are keyed by mode. Mode 1 is the list passed in; modes 2 and 4 are loaded from
 * MessageCache on first use. Every read filters out muted senders and applies the search query.
 */
public class EmailListAdapter extends RecyclerView.Adapter {
	private ViewBinderHelper viewBinder;
	private Map<Integer, List<EmailMessage>> sectionsByState;
	private AdapterListener listener;
	private int lastCount;
	private boolean multiSelect;

	private static Integer leftGuidelineDp;
	private static Integer rightGuidelineDp;

	/**
	 * Static, so all instances share it and it outlives any single adapter.
	 */
	private static String searchQuery;
	/**
	 * Static, and the constructor re-applies it, so a new adapter opens on the last mode used.
	 */
	private static int sortMode = 1;

	//==============================================================================================
	// CONSTRUCTORS
	//==============================================================================================
	public EmailListAdapter(List<EmailMessage> emails, AdapterListener listener, ViewBinderHelper viewBinder) {
		// Sorts the caller's list in place, then stores it as section 1.
		Collections.sort(emails, new Comparators.EmailMessageComparator());

		// Sized for the three modes 1, 2 and 4.
		sectionsByState = new HashMap<>(3);
		sectionsByState.put(1, emails);

		this.listener = listener;
		this.viewBinder = viewBinder;

		setSortMode(sortMode);
	}

	//==============================================================================================
	// PUBLIC METHODS
	//==============================================================================================
	/**
	 * get adapter item counts
	 *
	 * @return {int} - list size
	 */
	@Override
	public int getItemCount() {
		List<EmailMessage> listItems = currentList();

		int size = listItems.size();
		// Reports whenever the size differs from the previous call. lastCount starts at 0, so the
		// first non-empty count reports 0 to the new size.
		if (listener != null && size != lastCount) {
			listener.onItemCountChanged(lastCount, size);
		}
		lastCount = size;
		return size;
	}

	public int sectionSize(int mode) {
		// Counts the visible items of a mode after mute and search filtering, without touching
		// lastCount.
		return MuteCache.filterMuted(listForMode(mode)).size();
	}

	public void addItems(List<EmailMessage> list) {
		if (list == null) {
			return;
		}

		for (EmailMessage item : list) {
			moveToCorrectSection(item);
		}
	}

	//==============================================================================================
	// PRIVATE METHODS
	//==============================================================================================
	/**
	 * get email index
	 */
	private int indexOfItem(List<EmailMessage> collection, EmailMessage email) {
		int ix = 0;

		// Matches by id, so a different instance of the same message is still found.
		String key = email.getId();
		for (EmailMessage item : collection) {
			if (key.equals(item.getId())) {
				return ix;
			}
			ix++;
		}
		return -1;
	}

	/**
	 * make sure each item is in correct list during changing of list states
	 *
	 * @param item {EmailMessage}
	 */
	private void moveToCorrectSection(EmailMessage item) {
		String key = item.getId();
		if (key == null) {
			return;
		}

		boolean selected = item.isRead();
		boolean muted = MuteCache.isMuted(item.getSender());
		boolean starred = item.isStarred();

		// section the item was in before its state changed
		int state = (!starred && !muted ? !selected : selected) ? 2 : 4;

		// remove item from other section first
		List<EmailMessage> itemList = listForMode(state);
		boolean exists = false;
		for (ListIterator<EmailMessage> iterator = itemList.listIterator(); iterator.hasNext(); ) {
			if (key.equals(iterator.next().getId())) {
				iterator.remove();
				exists = true;
				break;
			}
		}

		// An item not found in that section is left alone everywhere, the unified list included.
		if (!exists) {
			return;
		}

		// find item in unified section
		List<EmailMessage> unifiedList = listForMode(1);
		int ix = indexOfItem(unifiedList, item);

		// if item currently starred or muted, remove it from unified section
		if (item.isStarred() || muted) {
			if (ix >= 0) {
				unifiedList.remove(ix);
			}
			return;
		}

		// update the unified list
		if (ix >= 0) {
			// Syncs the read flag on the unified copy, which may be another instance with the same
			// id.
			unifiedList.get(ix).setRead(selected);
		}

		int targetState = selected ? 2 : 4;
		itemList = listForMode(targetState);
		itemList.add(item);
		// Keeps the target section ordered. The item is appended without any duplicate check.
		Collections.sort(itemList, new Comparators.EmailMessageComparator());
	}

	/**
	 * to return current list from current state
	 */
	private List<EmailMessage> currentList() {
		return MuteCache.filterMuted(listForMode(sortMode));
	}

	/**
	 * get the list of a section, loading and caching it on first use, filtered by search query
	 */
	private List<EmailMessage> listForMode(int sortMode) {
		List<EmailMessage> list;

		switch (sortMode) {
			// Section 1 is never loaded here; it exists only because the constructor put it.
			case 1:
				list = sectionsByState.get(sortMode);
				break;

			default:
				list = sectionsByState.get(sortMode);
				if (list == null) {
					// true loads the section for mode 2, and any other mode loads with false. The
					// section is cached unfiltered, so the search query is applied on every read.
					list = MessageCache.getMessagesByState(sortMode == 2);
					Collections.sort(list, new Comparators.EmailMessageComparator());
					sectionsByState.put(sortMode, list);
				}
				break;
		}

		return MessageCache.filterMessages(list, searchQuery);
	}

	/**
	 * get adapter view holder of different item
	 *
	 * @param parent   container of current item view holder
	 * @param viewType current view type
	 * @return EmailItemViewHolder
	 */
	public EmailItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_email_list_item, parent, false);
		return new EmailItemViewHolder(view);
	}

	/**
	 * bind item view with correct model
	 *
	 * @param item EmailItemViewHolder
	 * @param position item position
	 */
	public void bindViewHolder(EmailItemViewHolder item, int position) {
		// The position indexes the same filtered list that getItemCount sizes.
		EmailMessage m = currentList().get(position);
		item.fromText.setText(HtmlUtils.formatSender(m));
		item.subjectText.setText(HtmlUtils.formatHtml(m.getSubject()));
		item.previewText.setText(HtmlUtils.formatHtml(m.getPreview()));

		String ageText = EmailPrefs.formatTimestamp(m.getTimestamp());
		item.ageText.setText(ageText);

		item.attachmentIcon.setVisibility(m.hasAttachment() ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the badge's space, so read and unread rows lay out
		// alike.
		item.badgeText.setVisibility(!m.isRead() ? View.VISIBLE : View.INVISIBLE);

		ThemeTintUtils.tintTextWithTheme(item.replyIcon);
		ThemeTintUtils.tintImageWithTheme(item.attachmentIcon);
		ThemeTintUtils.setCountBackground(item.badgeText);

		updateGuidelines(item, m);

		// Binding by id lets the swipe helper keep each row's open or closed state across
		// recycling.
		viewBinder.bind(item.swipeLayout, m.getId());
		if (multiSelect) {
			viewBinder.closeLayout(m.getId());
			viewBinder.lockSwipe(new String[]{m.getId()});
		} else {
			viewBinder.unlockSwipe(m.getId());
		}

		if (listener != null) {
			// The listener receives four views per row, all with the same position.
			listener.onBindItemView(item.attachmentIcon, position);
			listener.onBindItemView(item.container, position);
			listener.onBindItemView(item.replyIcon, position);
			listener.onBindItemView(item.muteIcon, position);
		}
	}

	/**
	 * to update guidelines of item
	 * so that avatar and other views could be shown/hidden accordingly
	 *
	 * @param item {ItemViewHolder}
	 * @param selectedModel {EmailMessage}
	 */
	private void updateGuidelines(EmailItemViewHolder item, EmailMessage selectedModel) {
		// selected icon will be visible, guideline for avatar image view will be moved
		boolean selected = selectedModel.isSelected();

		// Both guidelines get the same offset, the larger one when the item is selected.
		int distance = guidelinePx(selected);
		item.leftGuideline.setGuidelineBegin(distance);
		item.rightGuideline.setGuidelineEnd(distance);

		// if item is selected with multi selection mode, selected icon become visible
		item.selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	/**
	 * guideline offset in px, larger when the item is selected
	 *
	 * @return {Integer}
	 */
	private static int guidelinePx(boolean selected) {
		// Both values hold pixels and are converted once, then cached statically. They are always
		// set together, so one null check covers both.
		if (leftGuidelineDp == null) {
			leftGuidelineDp = ThemeTintUtils.dpToPx(Main.getAppContext(), 40);
			rightGuidelineDp = ThemeTintUtils.dpToPx(Main.getAppContext(), 20);
		}
		return selected ? leftGuidelineDp : rightGuidelineDp;
	}

	/**
	 * to set search query used to filter the lists
	 */
	public void setSearchQuery(String query) {
		searchQuery = query;
	}

	/**
	 * to enable/disable multi selection
	 */
	public void setMultiSelect(boolean enable) {
		multiSelect = enable;
	}

	//==============================================================================================
	// INTERNAL CLASSES
	//==============================================================================================
	static class EmailItemViewHolder extends RecyclerView.ViewHolder {
		View container;
		SwipeRevealLayout swipeLayout;
		TextView fromText;
		TextView subjectText;
		TextView previewText;
		TextView ageText;
		TextView badgeText;
		TextView replyIcon;
		ImageView attachmentIcon;
		ImageView selectedIcon;

		Guideline leftGuideline;
		Guideline rightGuideline;
		View muteIcon;

		EmailItemViewHolder(View view) {
			super(view);

			container = view.findViewById(R.id.email_item_container);
			fromText = (TextView) view.findViewById(R.id.email_item_from);
			subjectText = (TextView) view.findViewById(R.id.email_item_subject);
			previewText = (TextView) view.findViewById(R.id.email_item_preview);
			ageText = (TextView) view.findViewById(R.id.email_item_age);
			badgeText = (TextView) view.findViewById(R.id.email_item_badge);
			attachmentIcon = (ImageView) view.findViewById(R.id.email_item_attachment);
			replyIcon = (TextView) view.findViewById(R.id.email_item_reply);
			selectedIcon = (ImageView) view.findViewById(R.id.email_item_selected);
			swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.email_item_swipe_layout);
			muteIcon = view.findViewById(R.id.email_item_mute);

			leftGuideline = view.findViewById(R.id.email_item_left_guideline);
			rightGuideline = view.findViewById(R.id.email_item_right_guideline);

			ThemeTintUtils.tintImageWithTheme(selectedIcon);
		}
	}

	/**
	 * set if an item is selected
	 */
	public void setItemSelected(int position, boolean selected) {
		// Out-of-range positions are ignored, because getItem returns null for them.
		EmailMessage item = getItem(position);
		if (item == null) {
			return;
		}
		item.setSelected(selected);
	}

	/**
	 * get a list of items selected
	 */
	public List<EmailMessage> getSelectedItems() {
		List<EmailMessage> selectedEmailList = new ArrayList<>();
		// Collects only from the current filtered list, so selected items hidden by search or mute
		// are left out.
		for (EmailMessage item : currentList()) {
			if (item.isSelected()) {
				selectedEmailList.add(item);
			}
		}
		return selectedEmailList;
	}

	/**
	 * set current state
	 */
	public void setSortMode(int mode) {
		// The mode is not validated. Any value other than 1 or 2 loads its section with false.
		sortMode = mode;
	}

	/**
	 * get current state
	 */
	public int getSortMode() {
		return sortMode;
	}

	/**
	 * get item for specific position
	 *
	 * @return {EmailMessage}
	 */
	public EmailMessage getItem(int position) {
		if (position < 0) {
			return null;
		}

		List<EmailMessage> list = currentList();
		return position < list.size() ? list.get(position) : null;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	/**
	 * to move item to correct section after it's state changed
	 */
	public void moveItem(int position) {
		if (position < 0) {
			return;
		}

		EmailMessage item = getItem(position);
		moveToCorrectSection(item);
	}

	/**
	 * return index of item in current state
	 */
	public int positionOf(EmailMessage item) {
		if (item == null) {
			return -1;
		}

		List<EmailMessage> collection = currentList();
		// Returns -1 when the item is not in the current filtered list.
		return indexOfItem(collection, item);
	}

	@Override
	public EmailItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder item, int position) {
		bindViewHolder((EmailItemViewHolder)item, position);
	}
}
