/*
 * Pages event lists, one EventsListFragment per filter tab, built eagerly in the constructor and
 * kept in a map by tab index. getItem hands out those prebuilt fragments. instantiateItem
 * overwrites the map entry with whichever fragment the pager actually attaches, and selectItem
 * forwards a selection to every fragment in the map.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import ca.torvotix.naitmobileprod.ui.fragments.EventsListFragment;

import com.c.a.model.ConfigNode.Filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsPagerAdapter extends FragmentPagerAdapter {
	
    private List<Filter> tabs;
    
    private HashMap<Integer, EventsListFragment> fragments = new HashMap<Integer, EventsListFragment>();

    public EventsPagerAdapter(FragmentManager fm, List<Filter> tabs) {
        super(fm);
        this.tabs = tabs;
        createFragments(tabs);
    }
    
    private void createFragments(List<Filter> tabs) {
        String title;
        for(int i = 0; i < tabs.size(); i++) {
            title = tabs.get(i).getTitle();
            // The tab's key, title and source become the fragment's setup, and the tab index
            // becomes its map key.
            EventsListFragment listFragment = EventsListFragment.newInstance(tabs.get(i).getKey(), title, tabs.get(i).getSource());
            fragments.put(i,listFragment);
        }
    }
    
    public void selectItem(int position) {
    	if(fragments == null)
    		return;
    	for(Map.Entry<Integer, EventsListFragment> entry : fragments.entrySet()) {
    		entry.getValue().onPositionSelected(position);
    	}
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
    	return tabs.get(position).getTitle();
    }
    
    /**
     * A page restored by the fragment manager is not the one built here, so the map keeps the page
     * that is actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        fragments.put(position, (EventsListFragment) item);
        return item;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no attached fragment for the position,
        // so the prebuilt instance is used just then.
        return fragments.get(position);
    }
}
