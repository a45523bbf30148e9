/*
 * Builds a plain ListView of three fixed labels in code, with no layout file, and turns each tap
 * into a post on the default EventBus; the fragment keeps no state and subscribes to nothing
 * itself.
 */
package ca.torvotix.chat.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ca.torvotix.common.events.ChatBlockedMembersClickEvent;
import ca.torvotix.common.events.ChatHiddenChannelClickEvent;
import ca.torvotix.common.events.ChatPushNotificationsClickEvent;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.EventBus;

/**
 * The chat settings page: blocked members, hidden channels and push notifications. A tap posts the
 * row's click event; the settings host opens the matching pane.
 */
public class ChatSettingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(inflater.getContext());
		// The order of these labels fixes what each position means in the click handler below, so
		// reordering one without the other posts the wrong event.
		String[] labels = {
				getString(R.string.blocked_member_list_label),
				getString(R.string.settings_hidden_channels_label),
				getString(R.string.push_notifications_list_label)
		};
		list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Object event;
				// Positions 0 and 1 pick their own events; every other position, which with three
				// labels can only be 2, falls to push notifications.
				if (position == 0) {
					event = new ChatBlockedMembersClickEvent();
				} else if (position == 1) {
					event = new ChatHiddenChannelClickEvent();
				} else {
					event = new ChatPushNotificationsClickEvent();
				}
				EventBus.getDefault().post(event);
			}
		});
		return list;
	}
}
