/*
 * Prompt screen for adding email. Its button tells the host to hide the prompt, and on start it
 * marks the host's item view, keyed by the email title, with the active image and flag.
 */
package ca.torvotix.email.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.email.EmailHost;
import ca.torvotix.naitmobileprod.R;

/**
 * Prompt screen shown to add email.
 */
public class EmailAddPromptFragment extends AbstractEmailFragment implements View.OnClickListener {
    private EmailHost controller;
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.email_button){
            // controller is assigned in onViewCreated, which runs before the button can be
            // clicked.
            controller.setPromptVisible(false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_add, container, false);
    }
    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if(activity == null) return;
        if(activity.isFinishing()) return;
        // onViewCreated has already set controller by the time onStart runs; when the item view is
        // null, nothing is marked.
        ItemView itemView = controller.getItemView();
        if(itemView != null) {
            itemView.setImage(getEmailTitle(), ContextCompat.getDrawable(activity, R.drawable.config_active));
            itemView.setFlag(getEmailTitle(), true);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getController resolves the parent fragment, or the activity when there is none, and
        // throws if that host is not an EmailHost.
        controller = getController();
        ImageView image = view.findViewById(R.id.email_image);
        ThemeTintUtils.tintImageWithTheme(image);
        View emailButton = view.findViewById(R.id.email_button);
        // A layout without the button gets only a log line and no click handling.
        if(emailButton == null)
            Log.i("Northwind", "EmailAddPromptFragment.onViewCreated, R.id.email.button not found");
        else
            emailButton.setOnClickListener(this);
    }
}
