/*
 * Builds its rows from ChatManager.channels minus the channels whose getId() is a key in
 * HiddenChannelStore, and keeps the kept ChannelInfo objects so a row position maps straight to a
 * channel. It listens on the EventBus only between onResume and onPause and rebuilds on each
 * StateChangedEvent. On resume it asks ChatManager to refresh when r.isConnected() is true and
 * otherwise redraws at once. Opening a channel, from a tap or a deep link, goes through the
 * hosting ChannelScreen, and the back handler installed there pops this fragment's back stack.
 */
package ca.torvotix.chat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.chat.ChannelScreen;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.chat.storage.HiddenChannelStore;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.naitmobileprod.R;

import com.e.a.r;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The channel list of the hosting ChannelScreen, leaving out the channels the user has hidden. A
 * tap opens the channel, a long press hides it; a channel named by a deep link opens once the list
 * has it. Back closes an opened channel first.
 */
public class DubChannelListFragment extends Fragment {

	/**
	 * Index-aligned with the adapter's titles: row i is shown.get(i), so the two are always
	 * rebuilt together.
	 */
	private final List<ChannelInfo> shown = new ArrayList<ChannelInfo>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;
	/**
	 * A deep-link channel name still waiting for a matching channel; deepLinkRead makes sure it is
	 * fetched from the screen at most once.
	 */
	private String pendingChannel;
	private boolean deepLinkRead;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dub_channel_list, container, false);
		ListView list = (ListView) view.findViewById(R.id.channel_list);
		emptyView = (TextView) view.findViewById(R.id.channel_list_empty);
		list.setEmptyView(emptyView);
		adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				open(shown.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
				confirmHide(shown.get(position));
				return true;
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ChannelScreen screen = getScreen();
		if (screen != null) {
			screen.setBackHandler(new DubChannelActivity.BackHandler() {
				@Override
				public boolean canHandleBack() {
					FragmentManager manager = getFragmentManager();
					// An empty back stack means no channel is open here, so back falls through to
					// the activity.
					if (manager == null || manager.getBackStackEntryCount() == 0) {
						return false;
					}
					manager.popBackStack();
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering before the refresh lets this fragment receive any StateChangedEvent posted
		// from then on.
		EventBusHelper.registerSafely(this);
		if (r.isConnected()) {
			ChatManager.refreshChannels();
		} else {
			showChannels();
		}
	}

	@Override
	public void onPause() {
		EventBusHelper.unregisterSafely(this);
		super.onPause();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStateChanged(ChatUiEvents.StateChangedEvent event) {
		showChannels();
	}

	private void showChannels() {
		// Events can arrive before onCreateView has built the adapter; there is nothing to draw
		// then.
		if (adapter == null) {
			return;
		}
		Map<String, String> hidden = HiddenChannelStore.getChannelValues();
		shown.clear();
		// The copy into shown is taken while holding the list's own monitor, so code changing the
		// list under the same lock cannot do so mid-loop.
		synchronized (ChatManager.channels) {
			for (ChannelInfo channel : ChatManager.channels) {
				if (!hidden.containsKey(channel.getId())) {
					shown.add(channel);
				}
			}
		}
		adapter.clear();
		for (ChannelInfo channel : shown) {
			adapter.add(channel.getTitle());
		}
		// The empty view tells an empty channel list apart from no connection, judged by
		// r.isConnected() at draw time.
		emptyView.setText(r.isConnected() ? R.string.chat_no_channels : R.string.chat_not_connected);

		ChannelScreen screen = getScreen();
		// The deep-link name is taken only once the list has channels, so a first draw with an
		// empty list does not use it up; after that deepLinkRead stays true.
		if (!deepLinkRead && screen != null && !shown.isEmpty()) {
			deepLinkRead = true;
			pendingChannel = screen.consumeChannelName();
		}
		if (pendingChannel != null) {
			for (ChannelInfo channel : shown) {
				// Matches by exact channel id or by title ignoring case, so a link naming
				// "general" opens a channel titled "General"; with no match the name stays pending
				// for a later draw.
				if (pendingChannel.equals(channel.getChannelId()) || pendingChannel.equalsIgnoreCase(channel.getTitle())) {
					pendingChannel = null;
					open(channel);
					break;
				}
			}
		}
	}

	/** A long press offers to hide the channel from the list; Settings, Chat, Hidden channels shows it again. */
	private void confirmHide(final ChannelInfo channel) {
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.chat_hide_channel_question, channel.getTitle()))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.chat_hide_channel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Added and saved before redrawing, so the next draw reads the updated
						// store.
						HiddenChannelStore.addChannel(HiddenChannelStore.toRecord(channel));
						HiddenChannelStore.saveChannels();
						showChannels();
					}
				})
				.show();
	}

	private void open(ChannelInfo channel) {
		ChannelScreen screen = getScreen();
		if (screen != null) {
			screen.setChannelInfo(channel);
		}
	}

	/**
	 * Null when the fragment is detached or its activity is not a ChannelScreen; callers then skip
	 * opening and back handling.
	 */
	private ChannelScreen getScreen() {
		Context context = getActivity();
		return context instanceof ChannelScreen ? (ChannelScreen) context : null;
	}
}
