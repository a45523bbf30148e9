// Stand-in for the vendor SDK's feedback module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

public class FeedbackKeys {

	public static final String moduleKey = "FeedbackModule";
	public static final String type = "FeedbackRootVC";
	public static final String defaultTitle = "Feedback";
}
