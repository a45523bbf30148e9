/*
 * Shows a list of campus roles loaded by a background task, with a text filter and row clicks that
 * pass the chosen role to the host activity. onActivityCreated starts LoadImportantNosTask, whose
 * onPreExecute puts the screen into its loading state and whose result reaches showResults, which
 * installs a ResultsAdapter. The adapter keeps the full array and rebuilds its filtered copy from
 * the fragment's searchQuery each time its notifyDataSetChanged runs, so both the filter listener
 * and showResults refresh the list through that call. On tablets the first visible role is pushed
 * to the callback after each load or filter change, and a new load clears the earlier selection
 * first.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ScreenActions;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.ContextTask;
import ca.torvotix.widgets.ThresholdEditText;

import com.c.a.model.Section;
import com.platform.core.model.SectionDetails;
import com.platform.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImportantNoFragment extends Fragment implements View.OnClickListener {

    private TextView statusText;
    private ListView listView;
    /**
     * Host activity cast in onAttach; load state, selection and clearing all go through it.
     */
    private ScreenActions callback;
    /**
     * Trimmed, lower-cased filter text read by ResultsAdapter.notifyDataSetChanged; null or empty
     * means no filtering.
     */
    private String searchQuery;

    @Override
    public void onClick(View view) {
        // Only the row container's id is handled; its tag holds the CampusRole set in getView, so
        // a click hands that role to the callback.
        switch (view.getId()) {
            case R.id.list_item_id:
                callback.setListener((Section.CampusRole) view.getTag());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new load task starts every time the host activity is created, on
        // BaseTask.THREAD_POOL_EXECUTOR.
        new LoadImportantNosTask(this).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ScreenActions or this cast throws ClassCastException.
        callback = (ScreenActions)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_importantnumbers, null);
        initViews(view);
        return view;
    }


    private void initViews(View view) {
        // The cancel button gets a spoken description only while accessibility is enabled.
        if (((AccessibilityManager) this.getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()) {
            ImageView cancelImg = ((ImageView) view.findViewById(R.id.impnos_cancel_search_button));
            cancelImg.setContentDescription(getString(R.string.talkback_cancel_search_button_string));
        }
        statusText = (TextView) view.findViewById(R.id.importantnos_empty);
        // With the empty view set below, statusText doubles as the list's empty state, so its
        // message shows only while the adapter has no rows.
        listView =(ListView)view.findViewById(android.R.id.list);

        listView.setEmptyView(view.findViewById(R.id.importantnos_empty));
        // The search box and its divider start hidden.
        view.findViewById(R.id.importantnos_search_container_id).setVisibility(View.GONE);
        view.findViewById(R.id.importantnos_hline_id).setVisibility(View.GONE);
        ThresholdEditText filterEt = (ThresholdEditText) view.findViewById(R.id.importantnos_search_id);
        filterEt.setThresholdMillis(500);
        filterEt.setOnThresholdTextChanged(new ThresholdEditText.OnThresholdTextChangedListener() {

            @Override
            public void onThresholdTextChanged(Editable s) {
                String searchQuery = s.toString();
                // Before results arrive there is no adapter, and the typed text is dropped without
                // being stored in searchQuery, so it is not applied once results load.
                if(listView.getAdapter()!=null) {
                    ImportantNoFragment.this.searchQuery = searchQuery.trim().toLowerCase();
                    ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                    //get the first item in the list and set it to selected
                    if (DeviceUtil.isTablet(getActivity())) {
                        // getItem returns null when the filter matches nothing, so setListener
                        // then receives null.
                        Section.CampusRole first = (Section.CampusRole)listView.getAdapter().getItem(0);
                        callback.setListener(first);
                    }

                }
            }
        });

        ImageView cancelBtn = (ImageView)view.findViewById(R.id.impnos_cancel_search_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button only calls callback.clear(); searchQuery is not reset here.
                callback.clear();
            }
        });

        // LightingColorFilter multiplies each color channel by the first value and adds the
        // second, so multiplying by black with a zero add paints the icon black while keeping its
        // alpha.
        LightingColorFilter grayFilter = new LightingColorFilter(ContextCompat.getColor(getActivity(), android.R.color.black), 0x00000000);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_action_cancel);
        drawable.setColorFilter(grayFilter);
        cancelBtn.setImageDrawable(drawable);
    }

    private void setLoading(boolean active){
        callback.setActive(active);
        // Because statusText is the list's empty view, this shows the loading text during a load
        // and the no-results text after it, whenever no rows are present.
        this.statusText.setText(getString(active? R.string.loading : R.string.no_results));
    }

    private void showResults(Section.CampusRole[] data){
        try {
            setLoading(false);
            // On null or empty data the method returns before setting an adapter, so any earlier
            // adapter stays in place and only selection is turned off.
            if (data == null || data.length <= 0) {
                callback.setSelectable(false);
                return;
            }
            BaseAdapter last = new ResultsAdapter(data);
            listView.setAdapter(last);
            // This first notifyDataSetChanged fills filteredItems from allItems using the current
            // searchQuery; until then getCount reports 0.
            last.notifyDataSetChanged();

            if (DeviceUtil.isTablet(getActivity())) {
                Section.CampusRole item = ((Section.CampusRole)listView.getAdapter().getItem(0));
                callback.setListener(item);
            }

            callback.setSelectable(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class LoadImportantNosTask extends ContextTask {
        /**
         * deliverResult reads the fragment through this weak reference and skips delivery if it
         * has been collected.
         */
        private WeakReference<ImportantNoFragment> fragmentRef;

        private LoadImportantNosTask(ImportantNoFragment fragment){
            super(fragment.getContext());
            fragmentRef = new WeakReference<>(fragment);
        }

        protected void deliverResult (Section.CampusRole[] data){
            // Results are dropped unless the fragment still has an activity and is added.
            if (getActivity() != null && ImportantNoFragment.this.isAdded()) {
                ImportantNoFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.showResults(data);
                }
            }
        }

        @Override
        protected void onPostExecute(Object data) {
            // The task result arrives as Object and is cast back to the role array.
            deliverResult ((Section.CampusRole[]) data);
        }

        @Override
        protected void onPreExecute() {
            ImportantNoFragment.this.setLoading(true);
            // On tablets the current selection is cleared before loading, by nulling
            // AppState.selectedRole and passing that null to the callback.
            if (DeviceUtil.isTablet(getActivity())){
                if(callback != null) {
                    AppState.selectedRole = null;
                    callback.setListener(AppState.selectedRole);
                }
            }
        }
    }

    private class ResultsAdapter extends BaseAdapter {
        private Section.CampusRole[] allItems;
        /**
         * Null until the first notifyDataSetChanged; after that either a copy of allItems or only
         * the roles whose name matches searchQuery.
         */
        private Section.CampusRole[] filteredItems;
        public ResultsAdapter (Section.CampusRole[] items){ allItems = items; }

        @Override
        public int getCount() {
            if (filteredItems == null){ return 0; }
            return filteredItems.length;
        }

        @Override
        public Object getItem(int i) {
            if (filteredItems == null){ return null; }
            // Positions past the end return null rather than throwing.
            return (filteredItems.length > i)? filteredItems[i] : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String val;
            TextView header;
            TextView content;
            if ( view == null){
                // The click listener is attached only on first inflation, since a recycled view
                // keeps it.
                view = getActivity().getLayoutInflater().inflate(R.layout.widget_importentno_item, null);
                view.findViewById(R.id.list_item_id).setOnClickListener(ImportantNoFragment.this);
            }

            //set arrow icon tint according to theme
            View list_item_id = view.findViewById(R.id.list_item_id);
            // A fresh arrow drawable is loaded for each bind, and tinted with the theme color via
            // SRC_ATOP only when a theme is active.
            Drawable rightArrow = ImportantNoFragment.this.getResources().getDrawable(R.drawable.arrow_circle_right);
            list_item_id.setBackground(rightArrow);
            if(Style.isThemed()){
                rightArrow.setColorFilter(Style.getThemeColor(list_item_id.getContext()) , PorterDuff.Mode.SRC_ATOP);
            }

            header = (TextView)view.findViewById(R.id.list_item_text1_id);
            content = (TextView)view.findViewById(R.id.list_item_text2_id);
            content.setVisibility(View.VISIBLE);
            DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();

            // The width margin depends on density: 100 px at high density, otherwise 80, so on a
            // 480 px-wide high-density screen the text gets 380 px.
            int px = metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ? 100 : 80;

            content.setWidth(metrics.widthPixels - px);
            SectionDetails.Entry[] numbers;
            // The number line is hidden when the role has no details, no entries, or an empty
            // first number; numbers is assigned inside the condition only after details are known
            // non-null.
            if (filteredItems[i].getDetails() == null || (numbers = filteredItems[i].getDetails().getEntries()).length <= 0 || StringUtils.isEmpty(numbers[0].getNumber())){
                content.setVisibility(View.GONE);
            }else{
                content.setText(numbers[0].getNumber());
                // The header gets the same width cap only when a number is shown.
                header.setWidth(metrics.widthPixels - ((metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) ? 100 : 80));
            }
            header.setTextSize(15);
            header.setTypeface(content.getTypeface(), Typeface.BOLD);
            val = filteredItems[i].getName();
            // The alternate name is used only when the main name is empty; if both are empty the
            // header shows an empty string.
            if (StringUtils.isEmpty(val) && !StringUtils.isEmpty(filteredItems[i].getAlternateName())){
                val = filteredItems[i].getAlternateName();
            }

            if (StringUtils.isEmpty(val)){
                val = "";
            }

            // A semicolon-separated name is reordered as second, third, then first part:
            // "Smith;Dr;Jane" becomes "Dr Jane Smith", and "Smith;Dr" becomes "Dr Smith".
            if (val.contains(";")){
                String[] spl = val.split(";");
                if (spl.length > 0 && spl[0] != null) {
                    val = spl[0];
                }
                if (spl.length > 1 && spl[1] != null){
                    if (spl.length > 2 && spl[2] != null){
                        val = spl[2] + " " + val;
                    }
                    val = spl[1] + " " + val;
                }
            }
            header.setText(val);
            // This tag is what onClick reads to know which role was tapped.
            view.findViewById(R.id.list_item_id).setTag(filteredItems[i]);
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            List<Section.CampusRole> snapshot;
            if(allItems != null){
                // A role matches when its name, or its alternate name if the name is empty,
                // contains the lower-cased query once lower-cased; roles with neither are left out
                // while a query is active.
                if (!StringUtils.isEmpty(searchQuery)){
                    snapshot = new ArrayList<>();
                    for (Section.CampusRole item : allItems) {
                        String value = item.getName();
                        if (StringUtils.isEmpty(value)){
                            value = item.getAlternateName();
                        }
                        if (!StringUtils.isEmpty(value) && value.toLowerCase().contains(searchQuery)){
                            snapshot.add(item);
                        }
                    }
                    filteredItems = snapshot.toArray(new Section.CampusRole[0]);
                }else{
                    // With no query the filtered array is a full copy of allItems rather than the
                    // same array.
                    filteredItems = new Section.CampusRole[allItems.length];
                    System.arraycopy(allItems,0,filteredItems, 0,allItems.length);
                }
            }
            // The ListView is notified only after filteredItems is rebuilt, so getCount and
            // getView see the new contents.
            super.notifyDataSetChanged();
        }
    }
}
