package ca.torvotix.feedview.internals;

import android.content.Context;
import android.support.v4.util.Pair;

import ca.torvotix.AppState;
import ca.torvotix.common.events.SelectionState;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.feedview.model.FeedData;
import ca.torvotix.feedview.model.NotificationItem;
import ca.torvotix.feedview.model.PinnedNotificationItem;
import ca.torvotix.feedview.model.SectionItem;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;
import com.app.config.tracking.EventTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.Instant;

/**
 * Presents a {@link FeedData} model as list sections.
 */
public class FeedPresenter2 {

  /**
   * the data that the presenter builds its list sections from.
   */
  private FeedData                feedData;
  private final List<CalendarEvent> items;
  private       List<NotificationItem> sectionItems = new ArrayList<>();           // items of the sections last built
  private       List<PinnedNotificationItem> recentItems = new ArrayList<>();     // items of the "Recent" section
  private final EventBus         eventBus;
  private final Map<String, ArrayList<CalendarEvent>> itemsByGroup;
  private Context context2;
  public FeedPresenter2(FeedData feedData, Context _context2, EventBus eventBus) {
    super();
    // A null model is replaced by FeedData.EMPTY, so the rest of the class reads feedData's fields
    // without null checks.
    this.feedData = feedData != null ? feedData : FeedData.EMPTY;
    this.items = this.feedData.notifications;
    this.context2 = _context2;
    this.eventBus = eventBus;
    // Grouping runs once, here. The date ranges are fixed at construction time, and later changes
    // to the notifications list are not regrouped.
    itemsByGroup = DateGrouper.groupByDate(items.toArray(new CalendarEvent[0]), context2);
  }

  /**
   * Builds the action events configured for the given item.
   *
   * @param dto the item
   * @return its actions, empty if there are none
   */
  private List<ActionEvent> actionsFor(CalendarEvent dto) {
    List<Pair<Integer, String>> actionItems;
    List<ActionEvent> actions;
    // Actions are looked up by item id. Each pair holds the action code first and its label
    // second.
    actionItems = feedData.sectionLabels.get(dto.getId());
    // A missing or empty entry yields an immutable empty list, so callers must not add to the
    // result.
    if ((actionItems == null) || actionItems.isEmpty()) {
      actions = Collections.emptyList();
    }
    else {
      actions = new ArrayList<>(actionItems.size());
      for (Pair<Integer, String> item : actionItems) {
        // The pair's second value is passed before its first, matching the ActionEvent
        // constructor's order.
        actions.add(new ActionEvent(dto, item.second, item.first));
      }
    }
    return actions;
  }

  private void markRecentRead() {
    if (recentItems == null || recentItems.isEmpty())
      return;
    // One READ event is recorded per item on every call, so building the recent section twice
    // records them twice.
    for (PinnedNotificationItem recentItem : recentItems) {
      AppState.recordEvent(context2, EventTracker.notificationsEvent, AppState.NotificationAction.READ, recentItem.notification.getId());
    }
  }

  /**
   * Default filter: matches every selectable item.
   */
  public static FeedPresenter2.ItemFilter defaultFilter = (final CalendarEvent item) -> item.isSelectable();

  /**
   * Counts the items: mode 2 counts the selected ones, mode 4 the unselected ones,
   * any other mode all of them.
   *
   * @param unsafeArgs the counting mode
   * @return the count
   */
  int countItems(final int unsafeArgs) {
    int result = 0;
    // The stored selections are read once and used for the whole count.
    final Map<String, String> selections = AppState.getSelections(context2);
    if ( this.itemsByGroup != null ) {
      if ( unsafeArgs == 2 ) {
        for ( ArrayList<CalendarEvent> group : this.itemsByGroup.values() ) {
          for ( CalendarEvent calendarEvent : group ) {
            if ( selections.containsKey( calendarEvent.getId() ) ) {
              result++;
            }
          }
        }
      } else if ( unsafeArgs == 4 ) {
        for ( ArrayList<CalendarEvent> group : this.itemsByGroup.values() ) {
          for ( CalendarEvent calendarEvent : group ) {
            if ( ! selections.containsKey( calendarEvent.getId() ) ) {
              result++;
            }
          }
        }
      } else {
        for ( ArrayList<CalendarEvent> group : this.itemsByGroup.values() ) {
          result += group.size();
        }
      }
    }
    return result;
  }

  /**
   * build the sections for which we have items that satisfies the filter
   *
   * @param filter decides which items are shown
   * @return the sections, sorted by key
   */
  public List<? extends ListSection> buildSections(FeedPresenter2.ItemFilter filter) {
    // Cleared first so that sectionItems, which setExpanded works on, holds only the items of this
    // build.
    this.sectionItems.clear();
    String[] sortedKeys = this.itemsByGroup.keySet().toArray( new String[0] );
    // Keys are localized headings, so sections come out in the alphabetical order of their text,
    // not by date.
    Arrays.sort(sortedKeys);
    List<SectionItem> sections = new ArrayList<>();
    for ( String key : sortedKeys) {
      ArrayList<CalendarEvent> group = this.itemsByGroup.get(key);
      final List<NotificationItem> matches = new ArrayList<>(group.size());
      for ( CalendarEvent item : group ) {
        if ( filter.matches(item) ) {
          List<ActionEvent> actions = actionsFor(item);
          NotificationItem entry;
          // A pinned item with a pin time appears here only once a day has passed since that time.
          // Newer ones are skipped here and appear through buildRecent instead. A pinned item
          // without a pin time is shown as usual.
          if ( item.isPinned() ) {
            if ( item.getPinnedTime() > 0 ) {
              final Instant pinnedUntil = new Instant(item.getPinnedTime());
              if ( pinnedUntil.toDateTime().plusDays(1).isBeforeNow() ) {
                entry = new NotificationItem(item, actions );
              } else {
                // recently pinned items belong to the "Recent" section
                continue;
              }
            } else {
              entry = new NotificationItem( item, actions );
            }
          } else {
            entry = new NotificationItem( item, actions );
          }
          matches.add(entry);
        } 
      }
      // A group with no matching item produces no section.
      if ( ! matches.isEmpty() ) {
        // The label is set in an instance initializer of an anonymous SectionItem subclass. The
        // loop variable can be captured because it is effectively final.
        sections.add(new SectionItem(matches) {{ label = key; }});
        this.sectionItems.addAll(matches);
      }
    }
    return sections;
  }

  /**
   * Posts the current {@link SelectionState} on the event bus.
   */
  void postStatus() {
    // The count is the size of AppState.selectedIds plus the cached items of DeletedCoursesStore.
    // allChecked and noneChecked compare selectedIds with the stored selections, not with the
    // items' checked flags.
    eventBus.post(
      new SelectionState(
        allChecked(),
        noneChecked(),
        AppState.selectedIds.size() + DeletedCoursesStore.getCachedItems().size()
      )
    );
  }

  /**
   * invokes the callback with each notification item in this model
   *
   * @param callback called once per item
   */
  void forEachItem(ItemCallback<CalendarEvent> callback) {
    if ( itemsByGroup == null ) {
      return;
    }

    // Visits every grouped item, shown or not; no filter is applied.
    for ( ArrayList<CalendarEvent> group : itemsByGroup.values() ) {
      for ( CalendarEvent item : group ) {
        callback.accept(item);
      }
    }
  }

  /**
   * Sets or clears the checked state of every selectable item, then stores or clears
   * the selection and posts the new status.
   *
   * @param checked flag to to enable or disable notification cards
   */
  void applySelection(final boolean checked) {
    if ( itemsByGroup != null ) {
      for ( ArrayList<CalendarEvent> group : itemsByGroup.values() ) {
        for ( CalendarEvent item : group ) {
          // Items that are not selectable keep their checked state.
          if ( item.isSelectable() ) {
            item.setChecked(checked);
          }
        }
      }
    }
    // The selection is updated before postStatus, so the posted state reflects it. Checking adds
    // ids without removing earlier ones, while unchecking clears every stored id.
    if (checked) {
      saveSelection();
    } else {
      clearSelection();
    }
    this.postStatus();
  }

  public void selectByMode(int code) {
    final Map<String,String> selections = AppState.getSelections(context2);
    ItemCallback<CalendarEvent> callback;
    // 1 shows every item, 2 only items in the stored selections, and 4 only those not in them. Any
    // other code leaves visibility unchanged.
    switch (code) {
      case 1:
        callback = (final CalendarEvent item) -> item.setVisible(true);
        break;
      case 2:
        callback = (final CalendarEvent item) -> item.setVisible(selections.containsKey(item.getId()));
        break;
      case 4:
        callback = (final CalendarEvent item) -> item.setVisible(! selections.containsKey(item.getId()));
        break;
      default:
        return;
    }
    forEachItem(callback);
  }

  public void setExpanded(boolean flag) {
    // Reaches only the items of the last buildSections call. Before the first call it does
    // nothing.
    for ( NotificationItem item : sectionItems ) {
      item.selected = flag;
    }
  }

  /**
   * @return true if the stored selection is not empty and none of it is selected
   */
  boolean noneChecked() {
    // An empty selectedIds makes this false. noneChecked and allChecked are therefore both false
    // then, and both are false when the selection is mixed.
    boolean result = ! AppState.selectedIds.isEmpty();
    final Map<String, String> selections = AppState.getSelections(context2);
    for ( String key : AppState.selectedIds ) {
      result = result & ( ! selections.containsKey(key) );
    }
    return result;
  }

  /**
   * @return true if the stored selection is not empty and all of it is selected
   */
  boolean allChecked() {
    // Same empty rule as noneChecked: no stored ids means false.
    boolean result = ! AppState.selectedIds.isEmpty();
    final Map<String, String> selections = AppState.getSelections(context2);
    for ( String key : AppState.selectedIds ) {
      result = result & selections.containsKey(key);
    }
    return result;
  }

  /**
   * Count ALL items regardless of filter
   *
   * @return count
   *
   */
  int countAll() {
    int result = 0;
    if ( this.itemsByGroup != null ) {
      for ( ArrayList<CalendarEvent> group : itemsByGroup.values() ) {
        result += group.size();
      }
    }
    return result;
  }

  /**
   * @return the number of selected items
   */
  int countChecked() {
    // Gives the same count as countItems(2).
    int result = 0;
    if ( this.itemsByGroup != null ) {
      Map<String, String> selections = AppState.getSelections(context2);
      for ( ArrayList<CalendarEvent> group : itemsByGroup.values() ) {
        for ( CalendarEvent item : group ) {
          if ( selections.containsKey( item.getId() ) ) {
            result++;
          }
        }
      }
    }
    return result;
  }

  void clearSelection() {
    // Only the stored ids are cleared; the items' checked flags are left as they are.
    AppState.selectedIds.clear();
  }

  /**
   * Adds the ids of all selectable items to the stored selection.
   */
  void saveSelection() {
    // Ids are added to whatever selectedIds already holds.
    for ( List<CalendarEvent> group : itemsByGroup.values() ) {
      for ( CalendarEvent item : group ) {
        if ( item.isSelectable() ) {
          AppState.selectedIds.add( item.getId() );
        }
      }
    }
  }

  /**
   * @return true if every selectable item is flagged
   */
  boolean allSelectedAreFlagged() {
    // Starts true, so the result is true when there are no selectable items. The test uses
    // isSelectable, not the stored selection.
    boolean result = true;
    if ( this.itemsByGroup != null ) {
      for ( ArrayList<CalendarEvent> group : itemsByGroup.values() ) {
        for ( CalendarEvent item : group ) {
          if ( item.isSelectable() ) {
            result &=  item.isFlagged();
          }
        }
      }
    }
    return result;
  }

  // builds a single section of the items pinned within the last day, sorted by time,
  // and records them as read
  public List<? extends ListSection> buildRecent() {
    this.recentItems.clear();
    String[] sortedKeys = this.itemsByGroup.keySet().toArray( new String[0] );
    Arrays.sort(sortedKeys);
    for ( String key : sortedKeys) {
      final ArrayList<CalendarEvent> group = this.itemsByGroup.get(key);
      for ( CalendarEvent item : group ) {
        if ( item.isPinned() ) {
          if ( item.getPinnedTime() > 0 ) {
            final Instant pinnedUntil = new Instant(item.getPinnedTime());
            // The opposite of the test in buildSections: this keeps items still within a day of
            // their pin time.
            if ( pinnedUntil.toDateTime().plusDays(1).isAfterNow() ) {
              recentItems.add( new PinnedNotificationItem(item, actionsFor(item) ) );
            }
          }
        }
      }
    }
    if ( ! recentItems.isEmpty() ) {
      // Orders by getTimestamp ascending, oldest first, not by pin time. Comparing with < and ==
      // avoids the overflow that subtracting two longs could give.
      ListSorter.sortWith(recentItems,(PinnedNotificationItem item1, PinnedNotificationItem item2) -> {
        long t1;
        long t2;
        t1 = item1.getTimestamp();
        t2 = item2.getTimestamp();
        return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
      });
      // Read events are recorded only when the section is not empty, and again on every call that
      // builds it.
      markRecentRead();
      return Collections.singletonList(new ListSection(recentItems));
    }
    return Collections.emptyList();
  }

  public interface ItemFilter {
    boolean matches( CalendarEvent item );
  }

  interface ItemCallback<T> {
    void accept(final T item);
  }

}
