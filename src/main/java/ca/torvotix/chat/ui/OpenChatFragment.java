/*
 * Looks its channel up each time through r.getChannel, using the name stored in its arguments, so
 * the fragment keeps no channel reference. showMessages copies the channel's messages into a local
 * list that backs the inner BaseAdapter, marks the channel read and scrolls to the end. It runs on
 * resume and after a successful send or block. A thrown s from sending or blocking is shown in the
 * status line instead. When its view goes away, the hosting ChannelScreen is told through
 * onChatClosed.
 */
package ca.torvotix.chat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.chat.ChannelScreen;
import ca.torvotix.chat.storage.ChatColors;
import ca.torvotix.naitmobileprod.R;

import com.e.a.ChatChannel;
import com.e.a.ChatMessage;
import com.e.a.r;
import com.e.a.s;
import com.e.a.t;

import java.util.ArrayList;
import java.util.List;

/**
 * One channel: its messages (the user's own in the outgoing colours of chat.properties, others'
 * in the incoming ones) and a box to send a message. An empty message is not sent. A long press
 * on another member's message offers to block that member.
 */
public class OpenChatFragment extends Fragment {

	static final String ARG_CHANNEL = "channel";

	private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private MessageAdapter adapter;
	private ListView list;
	private EditText input;
	private TextView status;

	public static OpenChatFragment newInstance(String channelName) {
		OpenChatFragment fragment = new OpenChatFragment();
		fragment.setArguments(channelArguments(channelName));
		return fragment;
	}

	/**
	 * Package-private so GroupChatFragment builds the same arguments; getChannel reads them back
	 * under ARG_CHANNEL.
	 */
	static Bundle channelArguments(String channelName) {
		Bundle args = new Bundle();
		args.putString(ARG_CHANNEL, channelName);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_open_chat, container, false);
		list = (ListView) view.findViewById(R.id.chat_message_list);
		input = (EditText) view.findViewById(R.id.chat_message_input);
		status = (TextView) view.findViewById(R.id.chat_status_text);
		adapter = new MessageAdapter(inflater.getContext());
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
				// Returns whatever confirmBlock returns: false on the user's own message, which
				// leaves the long press unconsumed.
				return confirmBlock(messages.get(position).getSender());
			}
		});
		Button send = (Button) view.findViewById(R.id.chat_send_button);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMessages();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (getActivity() instanceof ChannelScreen) {
			((ChannelScreen) getActivity()).onChatClosed();
		}
	}

	private ChatChannel getChannel() {
		return r.getChannel(getArguments().getString(ARG_CHANNEL));
	}

	private void showMessages() {
		ChatChannel channel = getChannel();
		messages.clear();
		// With no channel, or when r.isConnected() is false, the list stays empty and the status
		// line explains why; otherwise any earlier status text is hidden.
		if (channel == null || !r.isConnected()) {
			status.setText(R.string.chat_channel_unavailable);
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.GONE);
			messages.addAll(channel.getMessages());
			channel.markAsRead();
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the newest message, the last one in the list.
		list.setSelection(messages.size() - 1);
	}

	void send() {
		// Trimmed first, so a message of only spaces counts as empty and is dropped.
		String text = input.getText().toString().trim();
		ChatChannel channel = getChannel();
		if (text.isEmpty() || channel == null) {
			return;
		}
		try {
			channel.sendMessage(text);
			// The box is cleared only after sendMessage returns, so a failed send keeps the text
			// for another try.
			input.setText("");
		} catch (s e) {
			status.setText(e.getMessage());
			status.setVisibility(View.VISIBLE);
			return;
		}
		showMessages();
	}

	/** A long press on someone else's message offers to block its sender, whose messages then go. */
	boolean confirmBlock(final t sender) {
		t me = r.getCurrentUser();
		// No block offer when there is no current user or when the sender's d() equals the user's
		// own.
		if (me == null || me.d().equals(sender.d())) {
			return false;
		}
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.chat_block_member_question, sender.getNickname()))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Only a successful block redraws; a thrown s leaves the list as it
							// was and shows the error text.
							r.blockUser(sender.d());
						} catch (s e) {
							e.printStackTrace();
							status.setText(e.getMessage());
							status.setVisibility(View.VISIBLE);
							return;
						}
						showMessages();
					}
				})
				.show();
		return true;
	}

	private class MessageAdapter extends BaseAdapter {
		private final Context context;

		MessageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since the rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row each time, so no colour of another message's row is carried over.
			View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
			ChatMessage message = messages.get(position);
			t me = r.getCurrentUser();
			// A message is outgoing when its sender's d() equals the current user's; with no
			// current user, every message is drawn as incoming.
			boolean outgoing = me != null && me.d().equals(message.getSender().d());
			TextView sender = (TextView) row.findViewById(android.R.id.text1);
			TextView text = (TextView) row.findViewById(android.R.id.text2);
			sender.setText(message.getSender().getNickname());
			text.setText(message.getText());
			int background = outgoing ? ChatColors.getOutgoingBubbleColor(context) : ChatColors.getIncomingBubbleColor(context);
			int textColor = outgoing ? ChatColors.getOutgoingMsgTextColor(context) : ChatColors.getIncomingMsgTextColor(context);
			int senderColor = outgoing ? ChatColors.getOutgoingTextColor(context) : ChatColors.getIncomingTextColor(context);
			// Integer.MAX_VALUE means no override: the theme's colour stays.
			if (background != Integer.MAX_VALUE) {
				row.setBackgroundColor(background);
			}
			if (textColor != Integer.MAX_VALUE) {
				text.setTextColor(textColor);
			}
			if (senderColor != Integer.MAX_VALUE) {
				sender.setTextColor(senderColor);
			}
			return row;
		}
	}
}
