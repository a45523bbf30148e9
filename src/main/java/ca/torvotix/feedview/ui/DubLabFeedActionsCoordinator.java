package ca.torvotix.feedview.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.feedview.model.ActionEvent;
import ca.torvotix.naitmobileprod.R;

import java.util.List;

/**
 * Footer of the notification detail: one button per action of the shown notification. A tap
 * hands the action to the callback.
 */
public class DubLabFeedActionsCoordinator extends LinearLayout {

	public interface Callback {
		void onAction(ActionEvent action);
	}

	private Callback callback;

	public DubLabFeedActionsCoordinator(Context context) {
		super(context);
	}

	public DubLabFeedActionsCoordinator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Replaces the buttons with one per action, in list order; a null list leaves none. */
	public void setupLayout(List<ActionEvent> actions) {
		removeAllViews();
		if (actions == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (final ActionEvent action : actions) {
			TextView button = (TextView) inflater.inflate(R.layout.feed_view_action, this, false);
			button.setText(action.action);
			button.setOnClickListener(v -> {
				if (callback != null) {
					callback.onAction(action);
				}
			});
			addView(button);
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
