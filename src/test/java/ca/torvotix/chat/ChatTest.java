/*
 * Drives the chat module end to end through AppHost: the home screen, the login that chat asks
 * for, the channel list, messages and the chat settings screens. Before each test freshChatService
 * calls r.reset(), empties ChatManager.channels and clears the static cache of both channel
 * stores. After each test the host is closed. logIn and openChat are shared steps, and find,
 * longPress and switchOf locate rows by their shown text.
 */
package ca.torvotix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ca.torvotix.naitmobileprod.AppHost;
import standin.campus.CampusServer;

import ca.torvotix.chat.storage.HiddenChannelStore;
import ca.torvotix.chat.storage.PushChannelStore;

import com.e.a.r;

/**
 * The chat module from the home screen: its channel list, a channel's messages and sending one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final AppHost host = new AppHost();

	/** Each test is a new start of the app: the chat service and the stores' memory start empty. */
	@Before
	public void freshChatService() throws Exception {
		r.reset();
		ChatManager.channels.clear();
		for (Class<?> store : new Class<?>[] {HiddenChannelStore.class, PushChannelStore.class}) {
			java.lang.reflect.Field cache = store.getDeclaredField("cache");
			cache.setAccessible(true);
			cache.set(null, null);
		}
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Send with an empty field must add no message; the typed message then shows on screen and is
	 * the first message of general, sent under CampusServer.USERNAME.
	 */
	@Test
	public void chatListsTheChannelsAndAChannelSendsAMessage() {
		Activity chat = openChat();
		assertEquals(AppHost.describe(chat), "DubChannelActivity", chat.getClass().getSimpleName());
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("General"));
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("Study Group"));

		host.tapListItem(chat, "General");
		host.tap(chat, "Send");
		assertEquals(0, r.getChannel("general").getMessages().size());
		AppHost.type(chat, "Write a message", "Hello campus");
		host.tap(chat, "Send");
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("Hello campus"));
		assertEquals(CampusServer.USERNAME, r.getChannel("general").getMessages().get(0).getSender().getNickname());
		assertEquals("Hello campus", r.getChannel("general").getMessages().get(0).getText());
	}

	/**
	 * A narrow, tall screen with the SidebarLayout layout; ana writes before the student logs in,
	 * so after login the sidebar must show 1 as the text right after Chat.
	 */
	@Test
	@Config(qualifiers = "w360dp-h1200dp")
	public void theSidebarShowsTheUnreadCountOfChatAfterLogin() throws Exception {
		// another member wrote in General before the student signs in
		r.connect("ana", "Ana");
		r.openChannel("general", "General", false).sendMessage("Welcome, everyone");
		r.disconnect();
		host.server.setLayout("SidebarLayout");
		Activity sidebar = host.launchHome();
		Activity login = host.tap(sidebar, "Courses");
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		sidebar = host.returnFrom(login);
		sidebar.onBackPressed();
		AppHost.settle();
		java.util.List<String> shown = AppHost.texts(sidebar);
		// Depends on the count being the next text in the sidebar after the Chat label.
		assertEquals(shown.toString(), "1", shown.get(shown.indexOf("Chat") + 1));
	}

	@Test
	public void messagesTakeTheColoursOfChatProperties() throws Exception {
		r.connect("ana", "Ana");
		r.openChannel("general", "General", false).sendMessage("Welcome, everyone");
		r.disconnect();
		Activity chat = openChat();
		host.tapListItem(chat, "General");
		AppHost.type(chat, "Write a message", "Thanks, Ana");
		host.tap(chat, "Send");

		// chat.properties: outgoing bubbles DCEFFF with text 0B3D66, incoming F1F1F1 with text 212121
		TextView mine = find(chat.getWindow().getDecorView(), "Thanks, Ana");
		TextView theirs = find(chat.getWindow().getDecorView(), "Welcome, everyone");
		// The bubble is the message text's parent, and its background must be a ColorDrawable or
		// the cast fails.
		assertEquals(Color.parseColor("#DCEFFF"), ((ColorDrawable) ((View) mine.getParent()).getBackground()).getColor());
		assertEquals(Color.parseColor("#0B3D66"), mine.getCurrentTextColor());
		assertEquals(Color.parseColor("#F1F1F1"), ((ColorDrawable) ((View) theirs.getParent()).getBackground()).getColor());
		assertEquals(Color.parseColor("#212121"), theirs.getCurrentTextColor());
	}

	/**
	 * Hiding General from its long-press dialog removes it from the list; choosing it in the
	 * hidden channels screen and applying brings it back in chat.
	 */
	@Test
	public void aHiddenChannelComesBackFromTheHiddenChannelsScreen() {
		Activity home = host.launchHome();
		Activity chat = logIn(host.tap(home, "Chat"));
		longPress(chat, "General");
		host.answerDialog(chat, "Hide");
		assertFalse(AppHost.describe(chat), AppHost.texts(chat).contains("General"));
		chat.onBackPressed();

		Activity settings = host.chooseFromOverflow(home, home.getString(ca.torvotix.naitmobileprod.R.string.settings));
		Activity chatSettings = host.tap(settings, "Chat");
		Activity hidden = host.tapListItem(chatSettings, "Hidden channels");
		assertEquals("ChatHiddenChannelsManagementScreen", hidden.getClass().getSimpleName());
		assertTrue(AppHost.describe(hidden), AppHost.texts(hidden).contains("General"));
		host.tap(hidden, "General");
		host.tap(hidden, "Apply");
		assertTrue(hidden.isFinishing());

		chat = host.tap(home, "Chat");
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("General"));
	}

	@Test
	public void chatPushIsSwitchedOffPerChannelAndStaysOff() {
		Activity home = host.launchHome();
		logIn(host.tap(home, "Chat")).onBackPressed();
		Activity chatSettings = host.tap(host.chooseFromOverflow(home, home.getString(ca.torvotix.naitmobileprod.R.string.settings)), "Chat");
		Activity push = host.tapListItem(chatSettings, "Push notifications");
		assertEquals("ChatNotificationManagementScreen", push.getClass().getSimpleName());
		assertTrue(AppHost.describe(push), AppHost.texts(push).containsAll(java.util.Arrays.asList("General", "Study Group")));
		host.tap(push, "General");
		host.tap(push, "Apply");
		assertTrue(push.isFinishing());

		// The push screen is opened a second time to check that General's switch stayed off and
		// Study Group's stayed on.
		push = host.tapListItem(chatSettings, "Push notifications");
		assertFalse(switchOf(push, "General").isChecked());
		assertTrue(switchOf(push, "Study Group").isChecked());
	}

	private static android.widget.CompoundButton switchOf(Activity activity, String title) {
		// The title's grandparent is taken as the row, and the switch is looked up in it by
		// detail_switch.
		ViewGroup row = (ViewGroup) find(activity.getWindow().getDecorView(), title).getParent().getParent();
		return (android.widget.CompoundButton) row.findViewById(ca.torvotix.naitmobileprod.R.id.detail_switch);
	}

	/**
	 * Long-pressing ana's message and confirming hides it; unblocking Ana from the blocked members
	 * list shows the message again.
	 */
	@Test
	public void aBlockedMemberIsUnblockedFromTheBlockedMembersList() throws Exception {
		r.connect("ana", "Ana");
		r.openChannel("general", "General", false).sendMessage("Welcome, everyone");
		r.disconnect();
		Activity home = host.launchHome();
		Activity chat = logIn(host.tap(home, "Chat"));
		host.tapListItem(chat, "General");
		longPress(chat, "Welcome, everyone");
		host.answerDialog(chat, "OK");
		assertFalse(AppHost.describe(chat), AppHost.texts(chat).contains("Welcome, everyone"));
		chat.onBackPressed();
		chat.onBackPressed();

		Activity chatSettings = host.tap(host.chooseFromOverflow(home, home.getString(ca.torvotix.naitmobileprod.R.string.settings)), "Chat");
		Activity blocked = host.tapListItem(chatSettings, "Blocked members");
		assertTrue(AppHost.describe(blocked), AppHost.texts(blocked).contains("Ana"));
		host.tap(blocked, "Edit");
		((ViewGroup) find(blocked.getWindow().getDecorView(), "Ana").getParent()).getChildAt(0).performClick();
		host.tap(blocked, "Unblock");
		// Ana leaves the list at once, before chat is opened again.
		assertFalse(AppHost.describe(blocked), AppHost.texts(blocked).contains("Ana"));

		chat = host.tap(home, "Chat");
		host.tapListItem(chat, "General");
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("Welcome, everyone"));
	}

	/**
	 * A first launch opens the login screen. After login come the email step and then the chat
	 * step, whose Start chatting shows the username, and Done reaches home.
	 */
	@Test
	public void onboardingWithALoginOffersChatAndItsProfile() {
		Activity screen = host.launch();
		assertEquals(AppHost.describe(screen), "LoginScreen", screen.getClass().getSimpleName());
		AppHost.type(screen, "Username", CampusServer.USERNAME);
		AppHost.type(screen, "Password", CampusServer.PASSWORD);
		screen = host.tap(screen, "Login");
		// the email step comes before the chat step
		assertEquals(AppHost.describe(screen), "EmailOnboardingActivity", screen.getClass().getSimpleName());
		screen = host.tap(screen, "Skip");
		assertEquals(AppHost.describe(screen), "ChatOnBoardingActivity", screen.getClass().getSimpleName());

		screen = host.tap(screen, "Start chatting");
		assertTrue(AppHost.describe(screen), AppHost.texts(screen).contains(CampusServer.USERNAME));
		Activity home = host.pastOnboarding(host.tap(screen, "Done"));
		assertEquals(AppHost.describe(home), "HomeScreen", home.getClass().getSimpleName());
		// the chat step is done: the next start goes without it
		assertEquals("HomeScreen", host.pastOnboarding(host.launch()).getClass().getSimpleName());
	}

	/** Nothing in the app starts this screen; started, it lists the members the user has blocked. */
	@Test
	public void theBlockedMembersScreenListsTheBlockedMembersWhenStarted() throws Exception {
		r.connect("ana", "Ana");
		r.connect(CampusServer.USERNAME, CampusServer.USERNAME);
		r.blockUser("ana");
		Activity screen = org.robolectric.Robolectric.buildActivity(ca.torvotix.chat.ui.ChatBlockedMembersMgmtScreen.class).setup().get();
		AppHost.settle();
		assertTrue(AppHost.describe(screen), AppHost.texts(screen).contains("Ana"));
	}

	/** Long-presses the list row showing this text. */
	private static void longPress(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		// Climbs from the matching text to the row that is a direct child of the ListView, since
		// getPositionForView needs that row.
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		ListView list = (ListView) view.getParent();
		int position = list.getPositionForView(view);
		// Calls the long-click listener directly instead of simulating a touch; a list without one
		// would throw here.
		list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
		AppHost.settle();
	}

	/**
	 * Depth-first search that returns the first TextView with exactly this text, or null; callers
	 * dereference the result, so a missing text ends the test with a NullPointerException.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps Chat on the home screen and logs in (chat is a private module). */
	private Activity openChat() {
		return logIn(host.tap(host.launchHome(), "Chat"));
	}

	/**
	 * Fills in the campus credentials, taps Login and returns what host.returnFrom gives for the
	 * login screen.
	 */
	private Activity logIn(Activity login) {
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}
}
