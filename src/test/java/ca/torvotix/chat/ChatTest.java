package ca.torvotix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ca.torvotix.naitmobileprod.AppHost;
import standin.campus.CampusServer;

import com.e.a.r;

/**
 * The chat module from the home screen: its channel list, a channel's messages and sending one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final AppHost host = new AppHost();

	@Before
	public void freshChatService() {
		r.reset();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void chatListsTheChannelsAndAChannelSendsAMessage() {
		Activity chat = openChat();
		assertEquals(AppHost.describe(chat), "DubChannelActivity", chat.getClass().getSimpleName());
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("General"));
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("Study Group"));

		host.tapItem(chat, "General");
		host.tap(chat, "Send");
		assertEquals(0, r.getChannel("general").getMessages().size());
		AppHost.type(chat, "Write a message", "Hello campus");
		host.tap(chat, "Send");
		assertTrue(AppHost.describe(chat), AppHost.texts(chat).contains("Hello campus"));
		assertEquals("Hello campus", r.getChannel("general").getMessages().get(0).getText());
	}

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
		System.out.println(AppHost.describe(sidebar));
		java.util.List<String> shown = AppHost.texts(sidebar);
		assertEquals(shown.toString(), "1", shown.get(shown.indexOf("Chat") + 1));
	}

	@Test
	public void messagesTakeTheColoursOfChatProperties() throws Exception {
		r.connect("ana", "Ana");
		r.openChannel("general", "General", false).sendMessage("Welcome, everyone");
		r.disconnect();
		Activity chat = openChat();
		host.tapItem(chat, "General");
		AppHost.type(chat, "Write a message", "Thanks, Ana");
		host.tap(chat, "Send");

		// chat.properties: outgoing bubbles DCEFFF with text 0B3D66, incoming F1F1F1 with text 212121
		TextView mine = find(chat.getWindow().getDecorView(), "Thanks, Ana");
		TextView theirs = find(chat.getWindow().getDecorView(), "Welcome, everyone");
		assertEquals(Color.parseColor("#DCEFFF"), ((ColorDrawable) ((View) mine.getParent()).getBackground()).getColor());
		assertEquals(Color.parseColor("#0B3D66"), mine.getCurrentTextColor());
		assertEquals(Color.parseColor("#F1F1F1"), ((ColorDrawable) ((View) theirs.getParent()).getBackground()).getColor());
		assertEquals(Color.parseColor("#212121"), theirs.getCurrentTextColor());
	}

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
		Activity login = host.tap(host.launchHome(), "Chat");
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}
}
