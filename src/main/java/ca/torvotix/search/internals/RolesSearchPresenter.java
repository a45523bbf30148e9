/*
 * Loads the institution configuration on a background thread and turns its child nodes into
 * radio-style role rows for the search view. It downloads the configuration when the network is up
 * and otherwise falls back to a parsed cache. Results go back to the main thread before the roles
 * and institution fields are written, so filtering and rendering read them there too. Typed text
 * is debounced through the main handler and filters roles by a case-insensitive substring of their
 * display name. Picking a row arrives as an event-bus selection event, which stores the chosen
 * role's label and config URL in the app cache and refreshes the view.
 */
package ca.torvotix.search.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ca.torvotix.Style;
import ca.torvotix.AppState;
import ca.torvotix.NetworkClient;
import ca.torvotix.AppUtils;
import ca.torvotix.common.BasePresenter;
import ca.torvotix.common.events.InstitutionConfigUpdatedEvent;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.CallbackRunnable;
import ca.torvotix.common.helpers.ListSorter;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.helpers.NetworkChecker;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.ui.InstitutionsScreen;
import ca.torvotix.naitmobileprod.ui.SettingsScreen;
import ca.torvotix.search.SearchPresenter;
import ca.torvotix.search.SearchView;
import ca.torvotix.search.roles.RoleItem;
import ca.torvotix.search.ui.RoleViewHolder;
import ca.torvotix.tasks.ConfigLoadTask;

import com.c.config.Constants;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.ConfigNode;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.TextResult;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RolesSearchPresenter extends BasePresenter implements SearchPresenter {

    private SearchView view;
    private NetworkChecker provider;
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<ConfigNode> roles;
    private ConfigNode institution;
    private List<RoleItem> items;
    /**
     * A single worker, so fetches from overlapping resumes run one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the one pending debounced filter; it starts as an empty-text filter so stopSearch has
     * something to remove before the first search.
     */
    private CallbackRunnable<String> debouncer;
    private Bundle args;


    public RolesSearchPresenter(SearchView view, Bundle args, NetworkChecker provider) {
        roles = Collections.emptyList();
        debouncer = new CallbackRunnable<>((val) -> filterRoles(val), "");
        this.view = view;
        this.args = args;
        this.provider = provider;
    }

    /**
     * collect the colour information from the role's clientTextColor value
     * @param role is to be looked for, in order to grab its text colour
     * */
    private int getTextColor(ConfigNode role) {
        // Integer.MAX_VALUE is the fallback returned whenever no usable colour is found.
        if (role == null)
            return Integer.MAX_VALUE;
        String alphaHex = role.getValue("clientTextColor");
        if (alphaHex != null) {
            String hexColor = null;
            // Six characters are taken as RGB, so "1A2B3C" becomes "#1A2B3C". Eight are taken as
            // alpha plus RGB with the first two dropped, so "801A2B3C" also gives "#1A2B3C". Any
            // other length falls back.
            if (alphaHex.length() == 6) {
                hexColor = "#" + alphaHex;
            } else if (alphaHex.length() == 8) {
                hexColor = "#" + alphaHex.substring(2);
            } else
                return Integer.MAX_VALUE;

            return Color.parseColor(hexColor);
        }

        return Integer.MAX_VALUE;
    }

    /**
     * filter for the sub roles
     * @param role is the root node to search into
     * */
    private List<ConfigNode> getSubRoles(ConfigNode role){
        List<ConfigNode> subnodes = Collections.emptyList();

        List<String> roleKeys = getRoleKeys(role);

        // Children come in the sorted, reserved-key-free order of getRoleKeys; a null node or one
        // with no keys yields the immutable empty list.
        if((role != null) && (!roleKeys.isEmpty()))
            for (int i = 0; i < roleKeys.size(); i++) {
                String roleKey = roleKeys.get(i);
                ConfigNode subnode = role.getChild(roleKey);

                // Collections.emptyList returns a shared instance, so this reference check holds
                // only until the first real list, sized to the key count, is allocated.
                if(subnodes == Collections.<ConfigNode>emptyList())
                    subnodes = new ArrayList<>(roleKeys.size());

                subnodes.add(subnode);
            }

        return subnodes;
    }

    /**
     * refresh the list of roles/models shown in the list
     * @param roles that will be shown in the list
     * */
    private void showRoles(List<ConfigNode> roles) {
        final String configPrefs = AppCache.getInstance().get("com.dub.app.config_name");
        // The theme colour wins when theme tinting is on; otherwise the institution's
        // clientTextColor or the Integer.MAX_VALUE fallback is used.
        int textColor = Style.isThemeColorEnabled() ? ThemeTintUtils.getThemeColor(Main.getContext()): getTextColor(institution);

        String configUrl = AppCache.getInstance().get("com.dub.app.config_url");

        // With no stored config URL, selectedUrl stays null and no row starts checked; otherwise
        // the label derived from the stored config name marks the matching row.
        if(configUrl != null)
            configUrl = AppUtils.getConfigLabel(configPrefs);

        final String selectedUrl = configUrl;
        final int itemColor = textColor;

        // Replaced on each render; onSelectNewModel walks this list to uncheck the other rows.
        items = new ArrayList<>(roles.size());

        for (ConfigNode role : roles)
            items.add(new RoleItem(role, getDisplayName(role)) {{
                checked = label != null && label.equals(selectedUrl);
                this.color = itemColor;
            }});

        // The view always gets one expanded section with no further pages.
        view.onItemsChanged(Collections.singletonList(new ListSection(items) {{
            expanded = true;
            hasMoreRecords = false;
        }}));
    }

    /**
     * Get a sorted list of keys under given roles collection, without the reserved ones
     * @param roles stucture from which to get keys
     * @return list of keys
     */
    private List<String> getRoleKeys(ConfigNode roles) {
        List<String> roleKeys = Collections.emptyList();

        if(roles != null) {
            // Copied into an ArrayList because Arrays.asList is fixed-size and the removals below
            // need a mutable list.
            roleKeys = new ArrayList<>(Arrays.asList(roles.getKeys()));
            for (String key : InstitutionsScreen.reservedKeys) {
                if (roleKeys.contains(key)) {
                    roleKeys.remove(key);
                }
            }

            ListSorter.sortWith(roleKeys, new SettingsScreen.InstitutionNameComparator(roles));
        }

        return  roleKeys;
    }

    private void updateSearchVisibility(){
        // A missing flag counts as false, so search stays hidden unless enabled.
        if(args.getBoolean("InstitutionsScreen.enabledSearch", false)) {
            view.show();
        } else {
            view.hide();
        }
    }

    private void filterRoles(String text){
        List<ConfigNode> temp = new ArrayList<>(roles.size());
        // The text is lowercased and quoted so regex characters match literally, then wrapped in
        // .* so matches() finds it anywhere: "nur" matches "Student Nurse". Empty text keeps every
        // role that has a name.
        String newText =  "(?i).*" + Pattern.quote(text.toLowerCase()) + ".*";

        // Roles whose display name is null or empty never appear in filtered results.
        for(ConfigNode role : roles) 
			if(!TextUtils.isEmpty(getDisplayName(role)) && getDisplayName(role).toLowerCase().matches(newText))
				temp.add(role);

		// Sorting uses String.compareTo, so it is case-sensitive and uppercase names sort before
		// lowercase ones.
		if(!temp.isEmpty())
			ListSorter.sortWith(temp, (node1, node2) -> getDisplayName(node1).compareTo(getDisplayName(node2)));

		showRoles(temp);
    }

    private String getDisplayName(ConfigNode role) {
        String fullName = role.getValue("fullName");
        // Falls back to displayName only when fullName is null or empty; the result can still be
        // null.
        return  TextUtils.isEmpty(fullName) ? role.getValue("displayName") : fullName;
    }

    /**
     * downloads the institution config when online and caches it, otherwise falls back to the cached one
     * */
    private ConfigNode fetchInstitution(){
        // Offline devices skip the download and go straight to the cache.
        if(provider.isNetworkAvailable()) {
            String loginURL = AppCache.getInstance().get("com.dub.app.institution_url");
            HttpRequest request = new HttpRequest(loginURL.trim());
            request.setMode(2);
            request.setTimeout(2006);
            String json = null;
            HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis*3L);
            if (response != null && !response.hasError() && response.getBody() != null) {
                json = TextResult.from(response.getBody()).getText();
            }

            // A failed request leaves json null; only a non-null parsed node is stored and
            // announced.
            ConfigNode node = ConfigLoadTask.parseConfig(json);

            if(node != null) {
                // The raw JSON is stored so loadCachedInstitution can parse it later; the event
                // tells subscribers the config changed.
                AppState.putValue("com.dub.app.institution_config", json);
                EventBus.getDefault().post(new InstitutionConfigUpdatedEvent());
                return node;
            }
        }

        return loadCachedInstitution();
    }

    /**
     * loads the cached institution config
     * */
    private ConfigNode loadCachedInstitution(){
        // The parsed cache is kept in AppState.cachedInstitutionConfig. Null when nothing is stored.
        if (AppState.cachedInstitutionConfig == null) {
            String json = AppState.getValue("com.dub.app.institution_config");
            // Empty or missing JSON returns null without setting the field, and a null parse
            // leaves it null, so the next call reads storage again.
            if (!StringUtils.isEmpty(json))
                return (AppState.cachedInstitutionConfig = ConfigLoadTask.parseConfig(json));
            else
                return null;
        } else {
            return AppState.cachedInstitutionConfig;
        }
    }

    @Override
    public void search(String text) {
        // Each call drops the pending runnable and posts a new one kept in debouncer, so
        // stopSearch cancels the only pending one.
        this.handler.removeCallbacks(debouncer);
        // Filtering runs on the main thread 500 ms after the last call, so typing "abc" quickly
        // filters once, for "abc".
        this.handler.postDelayed(debouncer = new CallbackRunnable<>((value)-> filterRoles(value), text),
                TimeUnit.MILLISECONDS.toMillis(500));
    }

    @Override
    public void stopSearch() {
        this.handler.removeCallbacks(debouncer);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause(){
        // Also drops the pending filter and any result delivery from onResume that has not run
        // yet.
        handler.removeCallbacksAndMessages(null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void shutDownExecutor(){
        // The worker thread would otherwise outlive the fragment.
        executor.shutdown();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume(){
        updateSearchVisibility();
        view.showLoading();

        // Each resume fetches and renders again.
        this.executor.submit(()->{
            ConfigNode fetched = null;
            List<ConfigNode> fetchedRoles = Collections.emptyList();
            try {
                fetched = fetchInstitution();
                fetchedRoles = getSubRoles(fetched);
            } catch (RuntimeException e) {
                fetched = null;
                fetchedRoles = Collections.emptyList();
            }
            final ConfigNode node = fetched;
            final List<ConfigNode> nodes = fetchedRoles;

            // Fields are written here on the main thread, where filterRoles and showRoles read
            // them.
            handler.post(()->{
                institution = node;
                roles = nodes;
                showRoles(roles);
                view.hideLoading();
            });
        });
    }

    @Subscribe
    public void onSelectNewModel(RoleViewHolder.SelectionEvent event) {
        // Compared by reference, so every row except the selected one is unchecked.
        for (RoleItem item : items) {
            if(item != event.item)
                item.checked = false;
        }
        AppCache cache = AppCache.getInstance();
        cache.put("com.dub.app.config_name", event.item.label);
        String configUrl = event.item.role.getValue("configUrl");
        // Spaces are encoded, so "my config.json" becomes "my%20config.json"; a null URL is stored
        // as null.
        configUrl = configUrl != null ? configUrl.replace(" ", "%20") : configUrl;
        cache.put("com.dub.app.config_url", configUrl);
        // Rebinding the rows shows the new checked states.
        view.refresh();
    }
}
