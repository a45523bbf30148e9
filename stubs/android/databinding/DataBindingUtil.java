// Stand-in for Android Data Binding's DataBindingUtil (android.databinding, not on this build's
// class path): sets an activity's layout and returns its binding. As with the generated mapper, a
// layout "some_layout" is bound by the class <app package>.databinding.SomeLayoutBinding, through its
// static bind(View).
package android.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public class DataBindingUtil {

	@SuppressWarnings("unchecked")
	public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
		activity.setContentView(layoutId);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View root = content.getChildAt(content.getChildCount() - 1);
		String entry = activity.getResources().getResourceEntryName(layoutId);
		StringBuilder name = new StringBuilder(activity.getPackageName()).append(".databinding.");
		for (String part : entry.split("_")) {
			if (!part.isEmpty()) {
				name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		name.append("Binding");
		try {
			Method bind = Class.forName(name.toString()).getMethod("bind", View.class);
			return (T) bind.invoke(null, root);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No binding class " + name + " for layout " + entry, e);
		}
	}
}
