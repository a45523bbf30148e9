/*
 * Feeds a RecyclerView from a list of sections whose rows are flattened into one list at
 * construction. Each section header appears as a row, followed by its children if it is expanded.
 * View types come from each row and holders from the supplied factory. Binding first hands a
 * change listener to holders that implement Bindable.Binder and then binds the row. ItemRemover
 * edits the rows and sections fields directly, which is why they are package-visible.
 */
package ca.torvotix.common.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.Bindable;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RowAdapter extends RecyclerView.Adapter {
    /**
     * Flat display order. Positions passed by the RecyclerView index this list.
     */
    List<ListRow> rows = Collections.emptyList();
    List<? extends ListSection> sections;
    /**
     * Passed to every Bindable.Binder holder on bind, before its row is bound.
     */
    private Bindable rowListener = new ListChangeHandler(this);
    private ViewHolderFactory holderFactory;
    private ItemRemover itemRemover = new ItemRemover(this);

    public RowAdapter(List<? extends ListSection> sections, ViewHolderFactory holderFactory) {
        this.sections = sections;
        this.rows = flatten(sections);
        this.holderFactory = holderFactory;
    }

    /**
     * Sections [A expanded with a1 and a2, B collapsed] flatten to [A, a1, a2, B]. The list is
     * built once, so later changes to expanded are not reflected here.
     */
    private List<ListRow> flatten(List<? extends ListSection> sections) {
        List<ListRow> result = new ArrayList<>();

        for (ListSection section : sections) {
            result.add(section);

            if (section.expanded) {
                result.addAll(section.children);
            }
        }

        return result;
    }

    @Override public int getItemCount() {
        return rows.size();
    }

    public ListItemViewHolder createHolder(ViewGroup parent, int viewType) {
       return holderFactory.createViewHolder(parent, viewType);
    }

    public void recycleHolder(ListItemViewHolder holder) {
        holder.releaseResources();
    }

    public void bindHolder(ListItemViewHolder holder, int position) {
        if (holder instanceof Bindable.Binder) {
            ((Bindable.Binder) holder).onBound(rowListener);
        }

        holder.bind(rows.get(position));
    }

    @Override public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return createHolder(parent, viewType); }

    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) { recycleHolder((ListItemViewHolder) holder); }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { bindHolder((ListItemViewHolder) holder, position); }

    public ItemRemover getItemRemover() {
        return itemRemover;
    }
}
