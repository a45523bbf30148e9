/*
 * Shows a list of email attachments in a RecyclerView, with one card per attachment showing its
 * name and a type icon. The adapter reads items straight from the list it was given, so changes to
 * that list appear only after the caller notifies the adapter. Each bound card view and its
 * position go to the optional AdapterListener, which can attach click or other behavior to it.
 */
package ca.torvotix.email.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.email.AdapterListener;
import ca.torvotix.email.model.Attachment;
import ca.torvotix.email.cache.AttachmentCache;
import ca.torvotix.naitmobileprod.R;

import java.util.List;

public class AttachmentListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied; getItemCount, onBindViewHolder and getItem all index into it,
     * so it must not be null.
     */
    private List<Attachment> attachments;
    /**
     * Optional; when null, cards are bound without extra behavior.
     */
    private AdapterListener listener;

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================
    public AttachmentListAdapter(List<Attachment> attachments, AdapterListener listener) {
        this.attachments = attachments;
        this.listener = listener;
    }

    //==============================================================================================
    // PUBLIC METHODS
    //==============================================================================================
    /**
     * get adapter item counts
     *
     * @return {int} - list size
     */
    @Override
    public int getItemCount() {
        return attachments.size();
    }

    /**
     * create item view holder
     */
    @Override
    public AttachmentViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_email_attachment_item, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AttachmentViewHolder
        // instances.
        AttachmentViewHolder helper = (AttachmentViewHolder) holder;

        Attachment attachment = attachments.get(position);
        helper.nameText.setText(attachment.getName());
        // The icon resource id is derived from the attachment by AttachmentCache.
        helper.iconView.setImageResource(AttachmentCache.getIconId(attachment));

        if (listener != null) {
            // Called on every bind, including recycled holders, so the listener can rebind
            // handlers to the card's new position.
            listener.onBindItemView(helper.cardView, position);
        }
    }

    public Attachment getItem(int position) {
        // There is no bounds check, so a position outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return attachments.get(position);
    }

    //==============================================================================================
    // INTERNAL CLASSES
    //==============================================================================================
    static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        TextView nameText;
        ImageView iconView;

        //==========================================================================================
        // CONSTRUCTORS
        //==========================================================================================
        AttachmentViewHolder(View view) {
            super(view);

            // The lookups run once per holder, and later binds reuse these references.
            cardView = view.findViewById(R.id.email_attachment_card_view);
            nameText = view.findViewById(R.id.email_attachment_name);
            iconView = view.findViewById(R.id.email_attachment_icon);
        }
    }
}
