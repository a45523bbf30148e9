package ca.torvotix.chat.ui;

/**
 * A group channel: only its members read and write in it; the chat service refuses a message from
 * anyone else, and the refusal shows above the box.
 */
public class GroupChatFragment extends OpenChatFragment {

	public static GroupChatFragment newInstance(String channelName) {
		GroupChatFragment fragment = new GroupChatFragment();
		fragment.setArguments(channelArguments(channelName));
		return fragment;
	}
}
