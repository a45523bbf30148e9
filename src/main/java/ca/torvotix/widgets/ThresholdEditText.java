/*
 * Debounces edits: each text change cancels the pending report and posts it again after
 * thresholdMillis. The listener hears the current text only once the user stops for that long.
 */
package ca.torvotix.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A search field that reports its text once typing has paused for the threshold time, so a
 * filter runs once per pause instead of once per key.
 */
public class ThresholdEditText extends EditText {

	public interface OnThresholdTextChangedListener {
		void onThresholdTextChanged(Editable text);
	}

	private long thresholdMillis;
	private OnThresholdTextChangedListener listener;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onThresholdTextChanged(getText());
			}
		}
	};

	public ThresholdEditText(Context context) {
		this(context, null);
	}

	public ThresholdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing at 0, 200 and 400 ms with a 500 ms threshold gives one report at 900 ms;
				// a threshold of 0 still posts, so the report runs on a later pass of the message
				// queue.
				removeCallbacks(report);
				postDelayed(report, thresholdMillis);
			}
		});
	}

	public void setThresholdMillis(long thresholdMillis) {
		this.thresholdMillis = thresholdMillis;
	}

	public void setOnThresholdTextChanged(OnThresholdTextChangedListener listener) {
		this.listener = listener;
	}
}
