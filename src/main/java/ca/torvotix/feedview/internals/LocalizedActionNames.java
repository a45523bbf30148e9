/*
 * Turns an action code into a label from string resources, matching codes without regard to case
 * and handing any code it does not match to the superclass.
 */
package ca.torvotix.feedview.internals;

import android.content.Context;

import ca.torvotix.naitmobileprod.R;

/**
 * Maps action codes to localized labels, falling back to the superclass for unknown codes.
 */
public class LocalizedActionNames extends ActionLabelProvider {

  public LocalizedActionNames(Context context) {
    super(context);
  }

  @Override
  public String getActionLabel(String value) {
    String result = "";
    if (value.equalsIgnoreCase("bu")) {
      result = context.getString(R.string.feed_view_action_bursar);
    } else if (value.equalsIgnoreCase("di") || "dr".equalsIgnoreCase(value)) {
      result = context.getString(R.string.feed_view_action_discussion_view);
    } else if (value.equalsIgnoreCase("fi")) {
      result = context.getString(R.string.feed_view_action_financial);
    }
    // An empty result means no code matched or its string was empty, so the superclass supplies
    // the label; "DR" gets the discussion label.
    if ( result.isEmpty() ) {
      result = super.getActionLabel(value);
    }
    return result;
  }

}
