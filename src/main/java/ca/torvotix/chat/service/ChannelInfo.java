package ca.torvotix.chat.service;

import android.os.Handler;
import android.os.Looper;

import com.e.a.t;
import com.e.a.v;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads from the chat service the entries of the blocked-members settings pane: the users the
 * signed-in user has blocked, every page of them.
 */
public class ChannelInfo {

	private static final int PAGE_SIZE = 50;
	private static ChannelInfo instance;

	public static synchronized ChannelInfo getInstance() {
		if (instance == null) {
			instance = new ChannelInfo();
		}
		return instance;
	}

	/** The result arrives on the main thread after this call returns. */
	public void loadChannels(final ChannelInfoCallbacks.Listener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		final List<t> all = new ArrayList<t>();
		final v query = com.e.a.r.m();
		query.a(PAGE_SIZE);
		query.a(new v.b_2() {
			@Override
			public void a(final List<t> list, final com.e.a.s e) {
				if (e != null) {
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onChannelsLoaded(null, e);
						}
					});
					return;
				}
				all.addAll(list);
				if (list.size() == PAGE_SIZE) {
					query.a(this);
				} else {
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onChannelsLoaded(all, null);
						}
					});
				}
			}
		});
	}
}
