// Stand-in for the base class of Android Data Binding's generated bindings (android.databinding,
// not on this build's class path): a binding holds the root view of its layout.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

	private final View root;

	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
