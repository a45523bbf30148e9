/*
 * Turns a feed notification into the ordered list of actions a user can take on it.
 * buildActionList decides which numbered actions apply and what their labels are, and buildActions
 * wraps each one in an ActionEvent, using the cached course map. The numbers 1 to 4 are the
 * positions that NotificationActionHandler.handleAction switches on, so the two must stay in step.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import ca.torvotix.AppState2;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.helpers.ModuleUtils;
import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.NotificationStore.CalendarEvent;

import com.c.a.model.CourseList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ActionItemBuilder
{
    private Context context;
    private ActionLabelProvider labelResolver;

    public ActionItemBuilder(Context context, ActionLabelProvider labelResolver)
    {
        this.context = context;
        this.labelResolver = labelResolver;
    }

    /**
     * Reads the course map from CourseCache on every call, so the result follows whatever the
     * cache holds at that moment. When no action applies it returns the shared immutable empty
     * list, so callers must not add to it.
     */
    public List<ActionEvent> buildActions(CalendarEvent notification)
    {
        Map<String, TreeSet<CourseList.CourseItem>> courseMap = CourseCache.getCourseMap();

        List<Pair<Integer, String>> actions = buildActionList(notification, courseMap);

        List<ActionEvent> actionEvents = Collections.emptyList();

        if (!actions.isEmpty()) {
            actionEvents = new ArrayList<>(actions.size());
            for (Pair<Integer, String> action: actions) {
                actionEvents.add(new ActionEvent(notification, action.second, action.first));
            }
        }

        return actionEvents;
    }

    /**
     * A notification without an action code gets no actions, even if it has a link. Actions 1, 3
     * and 4 also need a visible category and a notification allowed for the given courses, while
     * action 2 needs only a link. Example: a visible, allowed "DR" notification with a link yields
     * 1, 3 and then 2, unless the postReplyDiscussionsDisabled config value is "true".
     */
    public List<Pair<Integer, String>> buildActionList(CalendarEvent notification, Map<String, TreeSet<CourseList.CourseItem>> courseMap)
    {
        List<Pair<Integer, String>> actions = new ArrayList<>(1);
        final String actionCode = notification.getActionCode();

        if (!TextUtils.isEmpty(actionCode)) {

            if (ModuleUtils.isVisibleCategory(notification) && ModuleUtils.isAllowed(notification, courseMap)) {

                final String actionCodeLabel = labelResolver.getActionLabel(actionCode);
                // 1: open the notification's action
                actions.add(Pair.create(Integer.valueOf(1), actionCodeLabel));
                if ("dr".equalsIgnoreCase(actionCode) && !"true".equals(AppState2.profile.getConfig().getValue("postReplyDiscussionsDisabled"))) {
                    // 3: reply to a discussion
                    actions.add(Pair.create(Integer.valueOf(3), context.getString(R.string.feed_view_action_discussion_reply)));
                }

                // Calendar entry is offered only for course actions with a positive calendar time,
                // so a zero or unset time leaves it out.
                if (notification.isCourseAction() && notification.getCalendarTime() > 0) {
                    // 4: add to calendar
                    actions.add(Pair.create(Integer.valueOf(4), context.getString(R.string.feed_view_action_add_to_calendar)));
                }
            }

            if (notification.hasLink()) {

                String linkLabel = notification.hasLinkLabel() ? notification.getLinkLabel() : context.getString(R.string.feed_view_link_text);
                // 2: open the notification's link
                actions.add(Pair.create(Integer.valueOf(2), linkLabel));
            }
        }
        
        return actions;
    }
}
