/*
 * Holds the actions behind a swiped feed row: two constraint Groups, which set the visibility of
 * the views they reference together, plus the mark-read label and its image. FeedItemBinding
 * builds one through bind on its nested swipe_actions view, and inflate builds a standalone one.
 */
package ca.torvotix.naitmobileprod.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.Group;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import ca.torvotix.naitmobileprod.R;

/**
 * Binding of layout swipe_actions (the actions behind a swiped public feed row), written by hand in the form of a generated Data Binding class.
 */
public class SwipeActionsBinding extends ViewDataBinding {

	public final Group actionMarkReadRightParent;
	public final AppCompatTextView actionMarkRead;
	public final ImageView actionMarkReadImg;
	public final Group actionSaveRightParent;

	private SwipeActionsBinding(View root) {
		super(root);
		// Each lookup runs only here. An id missing from the layout leaves its field null, and a
		// view of another type fails the cast.
		actionMarkReadRightParent = (Group) root.findViewById(R.id.action_mark_read_right_parent);
		actionMarkRead = (AppCompatTextView) root.findViewById(R.id.action_mark_read);
		actionMarkReadImg = (ImageView) root.findViewById(R.id.action_mark_read_img);
		actionSaveRightParent = (Group) root.findViewById(R.id.action_save_right_parent);
	}

	public static SwipeActionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.swipe_actions, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static SwipeActionsBinding bind(View root) {
		return new SwipeActionsBinding(root);
	}
}
