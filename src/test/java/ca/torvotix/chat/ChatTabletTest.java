/*
 * Runs the chat settings in a tablet configuration, where the hidden channels and push panes open
 * next to the settings list. Each test checks that Back from a pane applies its change to the
 * stores. Each test starts from the home screen through AppHost, and the host is closed after it.
 */
package ca.torvotix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.chat.storage.HiddenChannelStore;
import ca.torvotix.chat.storage.PushChannelStore;
import ca.torvotix.naitmobileprod.model.CategorySource;
import ca.torvotix.naitmobileprod.AppHost;

/**
 * Chat settings on a tablet: the panes beside the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTabletTest {

	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.close();
	}

	/**
	 * The qualifiers give a smallest width of 600 dp on an 800 by 1280 dp screen, so the tablet
	 * layouts are used.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w800dp-h1280dp")
	public void tabletSettingsShowAHiddenChannelAgainFromThePane() {
		// General was hidden in an earlier session
		HiddenChannelStore.addChannel(HiddenChannelStore.toRecord(new ChannelInfo("general", "General", "open", null, 0, true, false)));
		HiddenChannelStore.saveChannels();
		Activity sidebar = host.launchHome();
		Activity settings = host.tap(host.tap(sidebar, "Settings"), "Chat");
		host.tapListItem(settings, "Hidden channels");
		// the section opens with a tap on its title
		host.tap(settings, settings.getString(ca.torvotix.naitmobileprod.R.string.settings_hidden_channels_group_label));
		// Tapping General marks it to be shown again; Back must both return to the chat settings
		// and leave the hidden store empty.
		host.tap(settings, "General");
		settings.onBackPressed();
		AppHost.settle();
		assertTrue("Back shows the chat settings again: " + AppHost.describe(settings), AppHost.texts(settings).contains("Blocked members"));
		assertTrue(HiddenChannelStore.getChannelValues().toString(), HiddenChannelStore.getChannelValues().isEmpty());
	}

	@Test
	@Config(qualifiers = "sw600dp-w800dp-h1280dp")
	public void tabletSettingsSwitchChatPushOffForAChannelInThePane() {
		// the user's channels from an earlier session
		PushChannelStore.replaceChannels(java.util.Arrays.asList(
				new ChannelInfo("general", "General", "open", null, 0, true, false),
				new ChannelInfo("study-group", "Study Group", "group", null, 0, true, true)));
		Activity settings = host.tap(host.tap(host.launchHome(), "Settings"), "Chat");
		host.tapListItem(settings, "Push notifications");
		host.tap(settings, settings.getString(ca.torvotix.naitmobileprod.R.string.settings_push_channels_group_label));
		// Tapping General switches its push off; after Back only general is expected off and
		// study-group on.
		host.tap(settings, "General");
		settings.onBackPressed();
		AppHost.settle();
		for (CategorySource channel : PushChannelStore.getChannels()) {
			assertEquals(channel.getKey(), !"general".equals(channel.getKey()), channel.isPushEnabled());
		}
	}
}
