package ca.torvotix.naitmobileprod.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.naitmobileprod.R;

/**
 * The new-discussion page of TabletThreadDiscussionsFragment: a subject and a message field. The
 * parent fragment clears the fields, reads them and sends the post.
 */
public class TabletPostThreadDiscussionDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tablet_new_discussion, container, false);
	}
}
