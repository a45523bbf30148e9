/*
 * Shows a paged list of members in a RecyclerView and lets the user switch into a selection mode,
 * pick members, and act on them with the unblock button. onCreate wires the edit and unblock
 * buttons, builds a MemberSelectAdapter whose selection listener feeds updateSelection, sets up
 * the list, and requests a first page of 15. Scrolling to the last row requests 10 more through
 * the same query object. The mode field (0 or 1) decides which button is shown and whether the
 * adapter allows selection, and the back key leaves mode 1 before it closes the screen.
 */
package ca.torvotix.chat.ui;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.AppCompatActivity;

import com.app.config.tracking.EventTracker;
import com.e.a.v;

import java.util.ArrayList;
import java.util.List;

public class BlockedMembersListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Receives whole pages from loadMembers through setMembers and single items from appendMembers
     * through addMember.
     */
    private MemberSelectAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Created by loadMembers and reused by appendMembers, so every later page continues from the
     * query made for the first page.
     */
    private v memberQuery;

    private Button editButton, unblockButton;

    /**
     * Ids reported by the adapter's selection listener. Because this is a list, selecting the same
     * id twice stores two entries, and each deselect removes one of them.
     */
    private List<String> selectedIds;

    /**
     * 0 means browsing, with the edit button shown; 1 means selecting, with the unblock button
     * shown. It changes only through setMode.
     */
    private int mode;

    /**
     * Replaces the adapter's contents with the first page and enables edit only when that page has
     * at least one member.
     */
    private void loadMembers(int pageSize) {

        // A fresh query object replaces any earlier one, so appendMembers after this call pages
        // from the new query.
        memberQuery = com.e.a.r.m();
        memberQuery.a(pageSize);

        memberQuery.a(new v.b_2() {
            @Override
            public void a(List<com.e.a.t> result, com.e.a.s e) {

                // A non-null second argument makes the callback return without touching the list,
                // so edit stays disabled after a failed first load.
                if (e != null) {
                    return;
                }
                adapter.setMembers(result);
                // For example, an empty first page keeps edit disabled, while a page of 3 members
                // enables it.
                editButton.setEnabled(result.size() > 0);

            }
        });

    }

    /**
     * Requests another page on the existing query and adds each returned member in order. Results
     * with a non-null second argument are dropped, and the edit button is not re-evaluated here.
     */
    private void appendMembers(int pageSize) {
        memberQuery.a(pageSize);

        memberQuery.a(new v.b_2() {
            @Override
            public void a(List<com.e.a.t> result, com.e.a.s e) {

                if (e != null) {
                    return;
                }
                for (com.e.a.t item : result) {
                    adapter.addMember(item);
                }

            }
        });
    }

    /**
     * Attaches the adapter, so it must run after the adapter is built; onCreate calls it in that
     * order.
     */
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Compares the last visible position with the last adapter position. With 15 rows
                // loaded, position 14 being visible when the scroll state changes triggers a
                // request for 10 more.
                int itemCount = layoutManager.findLastVisibleItemPosition();
                if (itemCount == adapter.getItemCount() - 1) {
                    appendMembers(10);
                }
            }
        });
    }

    /**
     * Handles only 0 and 1; any other value leaves the mode, the buttons and the adapter
     * unchanged.
     */
    void setMode(final int aMode){

        if (aMode == 1) {
            this.mode = 1;
            unblockButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            adapter.setSelectionEnabled(true);

        } else if (aMode == 0) {
            this.mode = 0;
            unblockButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            adapter.setSelectionEnabled(false);
        }
    }

    /**
     * Called from the adapter's selection listener with the member's id. Unblock stays enabled
     * while at least one id is held.
     */
    public void updateSelection(boolean isSelected, String id) {

        if (isSelected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }

        unblockButton.setEnabled(selectedIds.size() > 0 );

    }

    /**
     * Applies the same rule as the first page load: edit is enabled only for a positive count.
     */
    public void setEditEnabled(int itemCount) {

        editButton.setEnabled( itemCount > 0 );

    }

    /**
     * In selection mode, the first back press only returns to mode 0; a second press finishes the
     * screen.
     */
    @Override
    public void onBackPressed() {

        if (this.mode == 1) {
            setMode(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_members_list);

        EventTracker.getInstance().trackEventName("Chat Blocked Members List");

        // A title passed in the launching intent overrides the default screen string.
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        if (null == title) {
            title = getString(R.string.channel_blocked_members_screen);
        }

        setupHeader(title, "", this);
        setHeaderButtonsVisible(false, false, false);

        selectedIds = new ArrayList<>();

        editButton = (Button) findViewById(R.id.button_edit);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1);
            }
        });

        // Starts disabled until a non-empty first page arrives.
        editButton.setEnabled(false);

        unblockButton = (Button) findViewById(R.id.button_unblock);

        unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The adapter acts on its own selection, and then the screen drops back to
                // browsing mode.
                adapter.unblockSelected();
                setMode(0);
            }
        });

        // Starts disabled until updateSelection sees at least one selected id.
        unblockButton.setEnabled(false);


        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_select_user);

        this.adapter = new MemberSelectAdapter(this, true, false);
        this.adapter.setOnSelectionChangeListener(new MemberSelectAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(com.e.a.t member, boolean isSelected) {
                updateSelection(isSelected, member.d());

            }
        });

        setupRecyclerView();

        // Uses 15 for the first page; later pages from the scroll listener use 10.
        loadMembers(15);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The toolbar home arrow goes through onBackPressed, so it also leaves selection mode
        // first.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered through setupHeader. Header navigation and the left header button call finish
     * directly, so they bypass the mode check in onBackPressed.
     */
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            default:
                break;
        }
    }
}
