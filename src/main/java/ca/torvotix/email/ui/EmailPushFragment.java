/*
 * Asks whether to enable email push notifications. Enable stores true in PushCache and Skip stores
 * false, and either choice then closes the flow through the host. onViewCreated wires both
 * buttons, and when a button is missing from the layout it logs that instead of failing.
 */
package ca.torvotix.email.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.cache.PushCache;
import ca.torvotix.naitmobileprod.R;

/**
 * This screen asks the user to enable Email Push Notifications.
 *
 * This screen has 'Enable' and 'Skip'
 * For 'Enable', flag as enabled.
 * For 'Skip', flag as not enabled.
 */
public class EmailPushFragment extends AbstractEmailFragment
        implements View.OnClickListener
{
    /**
     * Set in onViewCreated, before the click listeners are attached, so onClick always finds it.
     */
    private EmailHost host;

    @Override
    public void onClick(View view)
    {
        // Starts as false, so the Skip branch stores the disabled state without assigning
        // anything.
        boolean enabled = false;
        int viewId = view.getId();
        if (viewId == R.id.btnConfigure)
        {
            // Show as 'enabled'
            enabled = true;
        }
        else if (viewId == R.id.btnSkipDone)
        {
            // Show as skip (disabled)
        }
        else
        {
            // Clicks from any other view return before touching the cache or the host.
            return;
        }

        // Cache new enabled state
        PushCache.setEnabled(enabled);

        // Notify activity that processing is complete
        host.onFlowClosed(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_email_push, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        host = getController();

        Button configureBtn = (Button)view.findViewById(R.id.btnConfigure);
        if(configureBtn != null)
        {
            ThemeTintUtils.tintButtonWithTheme(configureBtn);
            // The configure button's layout label is replaced with the "enable" string.
            configureBtn.setText(getString(R.string.enable));
            configureBtn.setOnClickListener(this);
        }
        else
        {
            Log.i("CampusApp", "EmailPushFragment.onViewCreated, R.id.btnConfigure button not found");
        }

        Button skipBtn = (Button) view.findViewById(R.id.btnSkipDone);
        if(skipBtn != null)
        {
            skipBtn.setOnClickListener(this);
        }
        else
        {
            Log.i("CampusApp", "EmailPushFragment.onViewCreated, R.id.btnSkipDone button not found");
        }
    }

}
