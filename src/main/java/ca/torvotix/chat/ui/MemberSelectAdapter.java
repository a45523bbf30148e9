/*
 * Holds the member list and, in a set, the d() values of chosen members, so a choice survives row
 * recycling and list changes. A check box toggle goes through select, which updates the set and
 * tells the listener only when the set actually changed. unblockSelected walks the list and calls
 * r.unblockUser for each chosen member; on success it unselects that member and, when
 * removeUnblocked is set, drops it. A member whose call throws s stays chosen. Rows are built in
 * code as a check box followed by a name.
 */
package ca.torvotix.chat.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e.a.r;
import com.e.a.s;
import com.e.a.t;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Chat members, one row each (the member's name with a check box while selection is on).
 * unblockSelected lifts the block on the selected members at the chat service.
 */
public class MemberSelectAdapter extends RecyclerView.Adapter<MemberSelectAdapter.MemberHolder> {

	public interface OnSelectionChangeListener {
		void onSelectionChanged(t member, boolean isSelected);
	}

	private final Context context;
	/** Unblocked members leave the list. */
	private final boolean removeUnblocked;
	private boolean selectionEnabled;
	private final List<t> members = new ArrayList<t>();
	/**
	 * Keyed by d() rather than by position, so a member stays chosen after the list is replaced or
	 * reordered.
	 */
	private final Set<String> selectedIds = new HashSet<String>();
	private OnSelectionChangeListener listener;

	public MemberSelectAdapter(Context context, boolean removeUnblocked, boolean selectionEnabled) {
		this.context = context;
		this.removeUnblocked = removeUnblocked;
		this.selectionEnabled = selectionEnabled;
	}

	public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
		this.listener = listener;
	}

	public void setMembers(List<t> list) {
		members.clear();
		members.addAll(list);
		notifyDataSetChanged();
	}

	public void addMember(t member) {
		members.add(member);
		// Only the new last row is announced, so the other rows are not rebound.
		notifyItemInserted(members.size() - 1);
	}

	/** Turning selection off unselects every member. */
	public void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
		if (!enabled) {
			for (t member : members) {
				// Goes through select so the listener hears about each member that was chosen.
				select(member, false);
			}
		}
		notifyDataSetChanged();
	}

	public void unblockSelected() {
		// An explicit iterator lets members be removed during the loop without a
		// ConcurrentModificationException.
		Iterator<t> it = members.iterator();
		while (it.hasNext()) {
			t member = it.next();
			if (!selectedIds.contains(member.d())) {
				continue;
			}
			try {
				r.unblockUser(member.d());
			} catch (s e) {
				e.printStackTrace();
				// On failure the member stays chosen and in the list, so a later call tries again.
				continue;
			}
			select(member, false);
			if (removeUnblocked) {
				it.remove();
			}
		}
		notifyDataSetChanged();
	}

	private void select(t member, boolean selected) {
		// Set add and remove return whether the set changed, so choosing a member already chosen,
		// or clearing one not chosen, fires no callback.
		boolean changed = selected ? selectedIds.add(member.d()) : selectedIds.remove(member.d());
		if (changed && listener != null) {
			listener.onSelectionChanged(member, selected);
		}
	}

	@Override
	public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);
		// 16dp in pixels, for example 32 px at density 2.0, with half that above and below.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding / 2, padding, padding / 2);
		CheckBox box = new CheckBox(context);
		TextView name = new TextView(context);
		row.addView(box);
		row.addView(name);
		return new MemberHolder(row, box, name);
	}

	@Override
	public void onBindViewHolder(MemberHolder holder, int position) {
		final t member = members.get(position);
		holder.name.setText(member.getNickname());
		CheckBox box = holder.box;
		// The old listener is detached first; otherwise setChecked on a recycled row would fire
		// the previous member's listener and change that member's selection.
		box.setOnCheckedChangeListener(null);
		box.setChecked(selectedIds.contains(member.d()));
		box.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				select(member, isChecked);
			}
		});
	}

	@Override
	public int getItemCount() {
		return members.size();
	}

	static class MemberHolder extends RecyclerView.ViewHolder {
		final CheckBox box;
		final TextView name;

		MemberHolder(View view, CheckBox box, TextView name) {
			super(view);
			this.box = box;
			this.name = name;
		}
	}
}
