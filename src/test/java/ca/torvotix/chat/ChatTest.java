package ca.torvotix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

	/** Taps Chat on the home screen and logs in (chat is a private module). */
	private Activity openChat() {
		Activity login = host.tap(host.launchHome(), "Chat");
		AppHost.type(login, "Username", CampusServer.USERNAME);
		AppHost.type(login, "Password", CampusServer.PASSWORD);
		host.tap(login, "Login");
		return host.returnFrom(login);
	}
}
