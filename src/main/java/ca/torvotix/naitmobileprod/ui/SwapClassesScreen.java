/*
 * Lists the entries of AppState.swapClasses that can be dropped, keeping the shown names and the
 * classes list at the same indexes so a tap maps back to its class. The tap fills the shared swap
 * state with the class to remove and its related class, and clears any class to add left from an
 * earlier swap. It then opens the search directly, or asks through a list dialog when the shopping
 * cart is on. A related class is found by matching relatedClassNo against the class numbers in
 * swapClasses.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.widgets.DialogFactory;

import com.campus.app.model.classes.ClassRecord;
import com.core.config.model.ClassInfo;
import com.mobile.core.model.enrollment.EnrollmentClass;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of a swap: the enrolled classes (AppState.swapClasses) to pick the one to drop. The
 * pick becomes AppState.classToRemove (with its related class), then the class to add is found
 * by a search (EnrollmentSearchScreen in mode "SW") or, when the shopping cart is on, in the cart
 * (ClassesScreen in mode "SWSC").
 */
public class SwapClassesScreen extends AbstractListScreen implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Same order and size as the names given to the adapter, so a clicked position indexes both
     * lists.
     */
    private final List<EnrollmentClass> classes = new ArrayList<EnrollmentClass>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_swap_classes);
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        setupHeader(title == null ? getString(R.string.swap_enrollment_title) : title, getString(R.string.back), this);

        // A class that belongs to another (isParent "N") is swapped with its parent, not alone.
        List<String> names = new ArrayList<String>();
        for (EnrollmentClass c : AppState.swapClasses) {
            // Only entries whose "isParent" is exactly "N" are left out; any other value, or none,
            // keeps the entry.
            if (!"N".equals(c.getText("isParent"))) {
                classes.add(c);
                names.add(c.getDescription() + " (" + c.getSection() + ")");
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        getListView().setOnItemClickListener(this);
        setupList();
    }

    /** The enrolled class whose class number is the given class's relatedClassNo; null if none. */
    public static ClassRecord.Item findRelatedClass(ClassRecord.Item item) {
        // A null item or an empty relatedClassNo returns null without scanning the list.
        String relatedClassNo = (item == null) ? null : item.getText("relatedClassNo");
        if (StringUtils.isEmpty(relatedClassNo)) {
            return null;
        }
        for (EnrollmentClass c : AppState.swapClasses) {
            // The match ignores case, and the first enrolled class in list order wins.
            if (relatedClassNo.equalsIgnoreCase(c.getClassNo())) {
                return new ClassRecord.Item(c.getData());
            }
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Wrapped as a ClassRecord.Item built from the picked class's data, the type that
        // findRelatedClass reads.
        AppState.classToRemove = new ClassRecord.Item(classes.get(position).getData());
        AppState.relatedClassToRemove = findRelatedClass(AppState.classToRemove);
        // Both add slots are cleared so a class chosen in an earlier swap cannot carry over into
        // this one.
        AppState.coreqClassToAdd = null;
        AppState.classToAdd = null;
        if (!EnrollmentScreen.getShoppingCartEnabled()) {
            openSearch();
            return;
        }
        String[] choices = { getString(R.string.swap_with_search), getString(R.string.swap_with_shopping_cart) };
        Dialog chooser = DialogFactory.createListDialog(this, choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 0 is the search choice, matching the order of the choices array; any other
                // index opens the cart.
                if (which == 0) {
                    openSearch();
                } else {
                    openShoppingCart();
                }
            }
        }, getString(R.string.swap_choose_class_to_add));
        chooser.show();
    }

    private void openSearch() {
        Intent intent = new Intent(this, EnrollmentSearchScreen.class);
        intent.putExtra("com.dub.app.class.enroll", "SW");
        intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
        intent.putExtra("track", "Enrollment Search");
        startActivity(intent);
    }

    /** The cart's classes become AppState.classList, which ClassesScreen shows in mode "SWSC". */
    private void openShoppingCart() {
        // Cleared first so the list holds only the cart's classes, each converted to a
        // ClassInfo.Entry.
        AppState.classList.clear();
        for (EnrollmentClass c : AppState.shoppingCart) {
            AppState.classList.add(new ClassInfo.Entry(c.getData()));
        }
        Intent intent = new Intent(this, ClassesScreen.class);
        intent.putExtra("com.dub.app.class.enroll", "SWSC");
        intent.putExtra("com.dub.app.banner_title", getString(R.string.shopping_car_enrollment_title));
        // Falls back to the selected term when no current term is set, which also leaves
        // currentTerm set for later screens. If both are null, no term extra is sent.
        if (AppState.currentTerm == null) {
            AppState.currentTerm = AppState.selectedTerm;
        }
        if (AppState.currentTerm != null) {
            intent.putExtra("com.dub.app.class.termNo", AppState.currentTerm.getId());
        }
        intent.putExtra("track", "Swap Classes");
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
        }
    }
}
