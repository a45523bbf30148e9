/*
 * Checks the chat storage rules directly, driving a screen only for the blocked members list.
 * Before each test freshStores calls r.reset(), empties ChatManager.channels and clears the
 * stores' in-memory cache, so reads go back to what was saved. Tests call forgetMemory again
 * between steps to show that a change was saved rather than only held in memory.
 */
package ca.torvotix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.torvotix.chat.data.ChatDataStore;
import ca.torvotix.chat.model.ChannelInfo;
import ca.torvotix.chat.storage.ChannelSorting;
import ca.torvotix.chat.storage.HiddenChannelStore;
import ca.torvotix.chat.storage.PushChannelStore;
import ca.torvotix.chat.ui.BlockedMembersListActivity;
import ca.torvotix.naitmobileprod.AppHost;
import ca.torvotix.naitmobileprod.model.CategorySource;

import com.e.a.r;
import com.e.a.t;

/**
 * The rules under the chat jobs: the channel order, the hidden and push channel stores and what the
 * settings panes' back and done apply to them, and unblocking the selected members.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

	/**
	 * In the push test, GENERAL and STUDY, built with the sixth argument true, are the push
	 * channels and NEWS is not; STUDY alone is a group channel.
	 */
	private static final ChannelInfo GENERAL = new ChannelInfo("general", "General", "open", null, 100, true, false);
	private static final ChannelInfo NEWS = new ChannelInfo("news", "News", "open", null, 200, false, false);
	private static final ChannelInfo STUDY = new ChannelInfo("study", "Study Group", "group", null, 50, true, true);

	@Before
	public void freshStores() throws Exception {
		r.reset();
		ChatManager.channels.clear();
		forgetMemory();
	}

	/** Drops the stores' memory, as a new start of the process does; what they saved stays. */
	private static void forgetMemory() throws Exception {
		// The field must be static, since it is set with a null target; if it is missing,
		// getDeclaredField throws and the test fails in setup.
		for (Class<?> store : new Class<?>[] {HiddenChannelStore.class, PushChannelStore.class}) {
			java.lang.reflect.Field cache = store.getDeclaredField("cache");
			cache.setAccessible(true);
			cache.set(null, null);
		}
	}

	/**
	 * STUDY comes first although its value 50 is the lowest, as the only group channel; NEWS at
	 * 200 then precedes GENERAL at 100, so among the rest the larger value comes first.
	 */
	@Test
	public void groupChannelsComeFirstThenTheMostRecentlyActive() {
		List<ChannelInfo> list = new ArrayList<>(Arrays.asList(GENERAL, STUDY, NEWS));
		Collections.sort(list, new ChannelSorting.ChannelComparator());
		assertEquals(Arrays.asList(STUDY, NEWS, GENERAL), list);
	}

	@Test
	public void backShowsOnlyTheChannelsSwitchedOffAgainAndTheRestStayHidden() throws Exception {
		HiddenChannelStore.addChannel(HiddenChannelStore.toRecord(GENERAL));
		HiddenChannelStore.addChannel(HiddenChannelStore.toRecord(NEWS));
		HiddenChannelStore.saveChannels();
		forgetMemory();
		// Switching push off on a hidden channel marks it to be shown again; only general is
		// switched here.
		for (CategorySource channel : HiddenChannelStore.getChannels()) {
			if ("general".equals(channel.getKey())) {
				channel.setPushEnabled(false);
			}
		}
		// Back applies and saves the switches: after the memory is dropped, only news is still
		// hidden.
		new ChatDataStore(null).onChannelSettingsBack();
		forgetMemory();
		assertEquals("[news]", HiddenChannelStore.getChannelValues().keySet().toString());

		// Done is expected to leave no hidden channel at all, news included, although its switch
		// was not touched.
		new ChatDataStore(null).onChannelSettingsDone();
		forgetMemory();
		assertTrue(HiddenChannelStore.getChannelValues().isEmpty());

		// the last hidden channel, removed and not saved yet, does not come back from the store
		HiddenChannelStore.addChannel(HiddenChannelStore.toRecord(GENERAL));
		HiddenChannelStore.saveChannels();
		forgetMemory();
		HiddenChannelStore.removeChannel(HiddenChannelStore.getChannels().get(0));
		assertTrue(HiddenChannelStore.getChannelValues().isEmpty());
	}

	@Test
	public void pushChannelsAreTheSubscribedOnesAndKeepTheirSwitchWhenTheListChanges() throws Exception {
		ChatManager.channels.addAll(Arrays.asList(GENERAL, NEWS, STUDY));
		assertEquals("[general, study]", keys(PushChannelStore.getChannels()));
		for (CategorySource channel : PushChannelStore.getChannels()) {
			if ("general".equals(channel.getKey())) {
				channel.setPushEnabled(false);
			}
		}
		new ChatDataStore(null).onPushChannelsBack();

		// the user leaves the study group and joins news
		PushChannelStore.replaceChannels(Arrays.asList(GENERAL, new ChannelInfo("news", "News", "open", null, 200, true, false)));
		// With the memory dropped and ChatManager.channels empty, the list below comes from the
		// replaced channels: study is gone, news is new and on, and general keeps the off switch
		// set before back.
		forgetMemory();
		ChatManager.channels.clear();
		assertEquals("[general, news]", keys(PushChannelStore.getChannels()));
		for (CategorySource channel : PushChannelStore.getChannels()) {
			assertEquals(channel.getKey(), !"general".equals(channel.getKey()), channel.isPushEnabled());
		}

		// After done the test expects every channel's push to be off.
		new ChatDataStore(null).onPushChannelsDone();
		for (CategorySource channel : PushChannelStore.getChannels()) {
			assertFalse(channel.getKey(), channel.isPushEnabled());
		}
	}

	/**
	 * The unblock button is enabled only while at least one box is checked; unblocking Ana leaves
	 * Ben alone both on screen and in the list that r.m().a hands to its callback.
	 */
	@Test
	public void unblockLiftsTheBlockOfTheSelectedMembersOnly() throws Exception {
		r.connect("ana", "Ana");
		r.connect("ben", "Ben");
		r.connect("student", "student");
		r.blockUser("ana");
		r.blockUser("ben");
		Activity screen = Robolectric.buildActivity(BlockedMembersListActivity.class).setup().get();
		View unblock = screen.findViewById(ca.torvotix.naitmobileprod.R.id.button_unblock);
		screen.findViewById(ca.torvotix.naitmobileprod.R.id.button_edit).performClick();
		AppHost.settle();
		assertFalse("nothing selected yet", unblock.isEnabled());
		CheckBox ana = boxOf(screen, "Ana");
		ana.performClick();
		assertTrue(unblock.isEnabled());
		ana.performClick();
		assertFalse("unselected again", unblock.isEnabled());
		ana.performClick();
		unblock.performClick();
		AppHost.settle();

		assertEquals(Collections.singletonList("Ben"), AppHost.texts(screen).subList(AppHost.texts(screen).indexOf("Edit") + 1, AppHost.texts(screen).size()));
		List<String> blocked = new ArrayList<>();
		// Collects d() of each t passed to the callback; only ben is expected.
		r.m().a((list, e) -> {
			for (t member : list) {
				blocked.add(member.d());
			}
		});
		assertEquals(Collections.singletonList("ben"), blocked);
	}

	@Test
	public void backInSelectionModeEndsSelectingAndKeepsTheList() throws Exception {
		r.connect("ana", "Ana");
		r.connect("student", "student");
		r.blockUser("ana");
		Activity screen = Robolectric.buildActivity(BlockedMembersListActivity.class).setup().get();
		screen.findViewById(ca.torvotix.naitmobileprod.R.id.button_edit).performClick();
		AppHost.settle();
		boxOf(screen, "Ana").performClick();
		screen.onBackPressed();
		AppHost.settle();
		assertFalse(screen.isFinishing());
		assertEquals(View.VISIBLE, screen.findViewById(ca.torvotix.naitmobileprod.R.id.button_edit).getVisibility());
		screen.findViewById(ca.torvotix.naitmobileprod.R.id.button_edit).performClick();
		AppHost.settle();
		assertFalse("the selection was dropped", boxOf(screen, "Ana").isChecked());
	}

	@Test
	public void aColourOverrideIsSixOrEightHexDigitsAndEightDropTheAlpha() {
		// 80FF0000 has eight digits with alpha 80, yet the outgoing colour must be opaque red; the
		// form with # and the removed key both give Integer.MAX_VALUE.
		ChatManager.colorOverrides.put("ChannelOutgoingMessagesBubbleBackground", "80FF0000");
		ChatManager.colorOverrides.put("ChannelIncomingMessagesBubbleBackground", "#FF0000");
		ChatManager.colorOverrides.remove("ChannelOutgoingMessagesMsgText");
		assertEquals(android.graphics.Color.RED, ca.torvotix.chat.storage.ChatColors.getOutgoingBubbleColor(null));
		assertEquals(Integer.MAX_VALUE, ca.torvotix.chat.storage.ChatColors.getIncomingBubbleColor(null));
		assertEquals(Integer.MAX_VALUE, ca.torvotix.chat.storage.ChatColors.getOutgoingMsgTextColor(null));
	}

	/**
	 * Sorted so the comparison does not depend on the order the store returns.
	 */
	private static String keys(List<CategorySource> channels) {
		List<String> keys = new ArrayList<>();
		for (CategorySource channel : channels) {
			keys.add(channel.getKey());
		}
		Collections.sort(keys);
		return keys.toString();
	}

	/**
	 * Takes the check box to be the first child of the row holding the name's text; a name that is
	 * not found ends in a NullPointerException.
	 */
	private static CheckBox boxOf(Activity screen, String name) {
		TextView label = find(screen.getWindow().getDecorView(), name);
		return (CheckBox) ((ViewGroup) label.getParent()).getChildAt(0);
	}

	/**
	 * Depth-first search of the view tree that returns the first TextView whose text equals the
	 * given one, or null.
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
}
