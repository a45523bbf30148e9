/*
 * Hosts the role search screen: a text input, a background view, a result list and a modal loading
 * dialog. All of them are driven by a RolesSearchPresenter created with this fragment as its view.
 * Before the presenter is built, the cached institution config's enabledSearch value is copied
 * into the fragment arguments, which the presenter reads to show or hide the input. Each edit
 * cancels the pending search and schedules a new one with the full text. Sections produced by the
 * presenter replace the list adapter.
 */
package ca.torvotix.search.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.AppState;
import ca.torvotix.common.BaseMvpFragment;
import ca.torvotix.common.LayoutViewHolderFactory;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.search.SearchPresenter;
import ca.torvotix.search.SearchView;
import ca.torvotix.search.internals.RolesSearchPresenter;
import ca.torvotix.widgets.DialogFactory;

import com.c.a.model.ConfigNode;

import java.util.Collections;
import java.util.List;

/**
 * a search fragment that filters a list with a text input
 */
public class CommonSearchFragment extends BaseMvpFragment implements SearchView{

    private AppCompatEditText searchInput;
    private ViewHolderFactory adapter;
    private RecyclerView resultsList;
    private View backgroundView;
    private SearchPresenter presenter2;
    private Dialog loadingDialog;

    /**
     * An argument bundle always exists, so applyEnabledSearchArg and the presenter can use
     * getArguments directly.
     */
    public CommonSearchFragment(){
        // bundle object to pass data to the search presenter
        setArguments(new Bundle());
    }

    private void applyEnabledSearchArg(){
        ConfigNode node = AppState.cachedInstitutionConfig;
        if(node != null) {
            String enabledSearch = node.getValue("enabledSearch");
            // Boolean.parseBoolean gives true only for "true" in any letter case; null or other
            // text gives false. With no cached config the flag is not written and search stays
            // hidden.
            getArguments().putBoolean("InstitutionsScreen.enabledSearch", Boolean.parseBoolean(enabledSearch));
        }
    }

    private void ensureLoadingDialog(){
        if(loadingDialog == null) {
            loadingDialog = DialogFactory.createProgressDialog(getContext(),
                    getContext().getString(R.string.please_wait),
                    getContext().getString(R.string.loading_configuration));

            // Not cancelable, so the back button cannot dismiss it while the configuration loads.
            loadingDialog.setCancelable(false);
        }
    }

    @Override
    protected Presenter createPresenter(Context context) {
        // The adapter factory is built only from an activity context's inflater.
        if(context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            adapter = new LayoutViewHolderFactory(activity.getLayoutInflater());
        }

        applyEnabledSearchArg();

        presenter2 = new RolesSearchPresenter(this, getArguments(), Main.getNetworkChecker());
        return presenter2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.common_search_fragment_layout, null);

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(loadingDialog != null) {
            // Dismissed and cleared so the next showLoading builds a fresh dialog instead of
            // reusing the one from the stopped screen.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchInput = view.findViewById(R.id.text_input_edit_text);
        backgroundView = view.findViewById(R.id.background);
        resultsList = view.findViewById(R.id.recyclerView);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               // Cancels the pending filter before the text changes; afterTextChanged then posts a
               // new one, so only the last edit within the debounce window is filtered.
               presenter2.stopSearch();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                presenter2.search(s.toString());
            }
        });

        setupAdapter(Collections.emptyList(), adapter, resultsList);
        setupDivider(resultsList);
        setupBottomButtons();
    }

    @Override
    public void refresh() {
        // Rebinds existing rows so that checked states changed by a selection are redrawn; does
        // nothing before an adapter is set.
        if(resultsList.getAdapter() != null)
            resultsList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemsChanged(List<? extends ListSection> sections) {
        // The raw cast lets the section list pass into setupAdapter.
        setupAdapter((List) sections, adapter, resultsList);
    }

    @Override
    public void show() {
        searchInput.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // GONE also frees their layout space.
        searchInput.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        ensureLoadingDialog();
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        // hide keeps the dialog for reuse by the next showLoading.
        if(loadingDialog != null)
            loadingDialog.hide();
    }

}
