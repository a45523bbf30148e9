/*
 * Lists the email providers from ProviderCatalog in a RecyclerView and opens an EmailOauthFragment
 * for the chosen one, acting as that fragment's EmailHost. The provider is passed as serialized
 * bytes under "EmailModuleItem". In a single-pane layout the child replaces the hidden list inside
 * this fragment. When a detail container exists, it goes into the activity's container instead,
 * and the first provider is opened automatically. onFlowClosed removes the child and then either
 * reports completion to its own host, when an API key is now cached, or slides the list back in.
 */
package ca.torvotix.email.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppUtils;
import ca.torvotix.common.interfaces.ItemView;
import ca.torvotix.common.decoration.ItemDividerDecoration;
import ca.torvotix.email.AdapterListener;
import ca.torvotix.email.EmailHost;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.model.EmailProvider;
import ca.torvotix.email.catalog.ProviderCatalog;
import ca.torvotix.naitmobileprod.R;

import java.util.List;

public class EmailProviderFragment extends AbstractEmailFragment
        implements View.OnClickListener, EmailHost
{
    /**
     * Time of the last accepted click. Clicks that arrive less than 1000 ms after it are dropped.
     */
    private long lastClickTime;

    private EmailHost host;
    private RecyclerView recyclerView;
    /**
     * Stays null when the catalog has no providers, which also skips the automatic open in
     * onViewCreated.
     */
    private EmailProviderFragment.ProviderAdapter adapter;

    /**
     * A raw RecyclerView.Adapter, so onBindViewHolder casts each holder to ProviderViewHolder.
     */
    private static class ProviderAdapter extends RecyclerView.Adapter
    {
        private List<EmailProvider> providers;
        private AdapterListener bindListener;

        ProviderAdapter(List<EmailProvider> providers, AdapterListener bindListener)
        {
            this.providers = providers;
            this.bindListener = bindListener;
        }

        @Override
        public int getItemCount()
        {
            return providers.size();
        }

        public EmailProviderFragment.ProviderAdapter.ProviderViewHolder inflateHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_email_provider_item, parent, false);

            ProviderViewHolder vh = new ProviderViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ProviderViewHolder vh = (ProviderViewHolder) holder;
            bindProvider(vh, position);
        }

        public void bindProvider(ProviderViewHolder holder, int position)
        {
            EmailProvider provider = providers.get(position);

            holder.titleText.setText(provider.getName());

            // bind logo
            EmailProvider.ProviderType providerType = provider.getType();
            // Only three types get a logo. For any other type the holder keeps whatever image it
            // already had, which may come from a recycled row.
            if (providerType == EmailProvider.ProviderType.MICROSOFT)
            {
                holder.logoImage.setImageResource(R.drawable.email_provider_microsoft);
            }
            else if (providerType == EmailProvider.ProviderType.EXCHANGE)
            {
                holder.logoImage.setImageResource(R.drawable.email_provider_exchange);
            }
            else if (providerType == EmailProvider.ProviderType.GOOGLE)
            {
                holder.logoImage.setImageResource(R.drawable.email_provider_google);
            }

            // Hands the card view and its position to the listener, which the fragment uses to tag
            // the card and attach the click handler.
            if (bindListener != null)
            {
                bindListener.onBindItemView(holder.card, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return inflateHolder(parent, viewType);
        }

        /**
         * Positions at or past the end give null. For example, getProvider(0) on an empty list
         * returns null.
         */
        EmailProvider getProvider(int position)
        {
            if (position >= providers.size())
            {
                return null;
            }
            return providers.get(position);
        }

        static class ProviderViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleText;
            ImageView chevron;
            ImageView logoImage;
            View card;

            ProviderViewHolder(View itemView)
            {
                super(itemView);
                this.card = itemView.findViewById(R.id.email_provider_card_view);
                this.titleText = (TextView) itemView.findViewById(R.id.email_provider_text);
                this.chevron = (ImageView) itemView.findViewById(R.id.chevron_right);
                this.logoImage = (ImageView) itemView.findViewById(R.id.email_provider_image);
            }
        }
    }

    /**
     * In single-pane mode the list is hidden and the child slides into this fragment's child
     * container. In two-pane mode the child goes into the activity's detail container through the
     * activity's manager, and nothing happens if the activity is gone or finishing. Both paths use
     * the tag "EmailModuleItem".
     */
    private void showChildFragment(Fragment newFrag)
    {
        View container = getDetailContainer();
        FragmentTransaction transaction;

        if (container == null)
        {
            recyclerView.setVisibility(View.GONE);
            transaction = getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.right_to_left, 0)
                    .replace(R.id.email_child_container, newFrag, "EmailModuleItem");
        }
        else
        {
            FragmentActivity a = this.getActivity();
            if (a == null || a.isFinishing())
            {
                return;
            }
            transaction = a.getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), newFrag, "EmailModuleItem");
        }

        transaction.commitAllowingStateLoss();
    }

    private void openProvider(EmailProvider provider)
    {
        // Opens a provider only in two-pane layouts, where a detail container exists.
        // onViewCreated relies on this for its automatic first open.
        if (getDetailContainer() == null)
        {
            return;
        }
        openOauthFragment(provider);
    }

    private void openOauthFragment(EmailProvider provider)
    {
        Fragment next = new EmailOauthFragment();
        Bundle args = new Bundle();
        // EmailOauthFragment reads the provider back from this key and deserializes it.
        byte[] providerData = AppUtils.serialize(provider);
        args.putByteArray("EmailModuleItem", providerData);
        next.setArguments(args);
        showChildFragment(next);
    }

    @Override
    public ItemView getHostState()
    {
        // Passes the request through to this fragment's own host.
        return host.getHostState();
    }

    @Override
    public void onFlowClosed(boolean clearCache)
    {
        // Callbacks that arrive after the fragment is detached are ignored.
        if (!isAdded())
        {
            return;
        }

        // Looks only in the child manager, so it finds the fragment added in single-pane mode.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("EmailModuleItem");
        if (fragment != null)
        {
            getChildFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }

        // EmailOauthFragment caches the key when sign-in succeeds, and the flow is then reported
        // complete upward. Without a key the list returns, so another provider can be picked.
        if (ApiKeyCache.hasApiKey())
        {
            host.onFlowClosed(false);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left);
            recyclerView.setAnimation(animation);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
        {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        int viewId = view.getId();
        if (viewId == R.id.email_provider_card_view)
        {
            // The tag is the Integer position set in onBindItemView.
            int position = (int) view.getTag();
            openOauthFragment(adapter.getProvider(position));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_email_provider, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        host = getController();

        ProviderCatalog catalog = new ProviderCatalog();
        if (catalog.hasProviders())
        {
            List<EmailProvider> providers = catalog.getProviders();

            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

            RecyclerView.ItemDecoration dividerItemDecoration =
                    new ItemDividerDecoration.Builder(getContext())
                            .setDrawable(R.drawable.module_management_divider)
                            .build();

            recyclerView.addItemDecoration(dividerItemDecoration);

            // bind Adapter UI Items
            AdapterListener bindListener = new AdapterListener()
            {
                @Override
                public void onBindItemView(View itemView, int position)
                {
                    // The tag is rewritten on every bind, so a recycled card always carries its
                    // current position.
                    itemView.setTag(position);
                    itemView.setOnClickListener(EmailProviderFragment.this);
                }

                @Override
                public void onItemCountChanged(int start, int count)
                {
                }
            };

            adapter = new EmailProviderFragment.ProviderAdapter(providers, bindListener);
            recyclerView.setAdapter(adapter);

        }
        // The adapter exists only when the catalog had providers, so getProvider(0) can only see a
        // non-empty list here.
        if (adapter != null)
        {
            openProvider(adapter.getProvider(0));
        }

    }

}
