/*
 * Reads event settings and the configured filter items, keeps the items the user may see, and
 * builds the filter list, all within one synchronous load call that ends by handing it to the
 * listener. The listener must also be a Context, since its string resources supply the combined
 * filter's title.
 */
package ca.torvotix.agenda;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.common.helpers.ItemFilters;
import ca.torvotix.common.helpers.TabVisibilityStore;
import ca.torvotix.config.Config;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;

import com.c.config.Constants;
import com.c.a.model.ConfigNode;
import com.app.config.tracking.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class FilterLoader implements FilterContract {

  protected FilterContract.FilterListener listener;

  public FilterLoader(FilterContract.FilterListener listener) {
    this.listener = listener;
  }

  /**
   * Keeps a node only when its title is visible for the events list, its visible attribute is
   * exactly "true", and the module is non-null and available. A null module therefore yields an
   * empty array, while null or empty input comes back unchanged.
   */
  private ConfigNode[] filterVisible(Module module, ConfigNode[] nodes) {
    if (nodes != null) {
      if (nodes.length == 0) {
        return nodes;
      }
    } else {
      return nodes;
    }
    List<ConfigNode> items = new ArrayList<ConfigNode>();
    for (ConfigNode node : nodes) {
      if (TabVisibilityStore.isVisible(EventTracker.eventsListEvent, node.get("title"))) {
        if (module != null && "true".equals(node.get("visible")) && module.isAvailable()) {
          items.add(node);
        }
      }
    }
    return items.toArray(new ConfigNode[0]);
  }

  public void load() {
    ConfigNode config = Config.getConfig();
    String windowDaysStr = config.get("eventsWindowDays");
    if (windowDaysStr != null) {
      // Integer.parseInt throws NumberFormatException on a non-numeric value, which ends load
      // before the listener is called.
      Constants.cacheDays = Integer.parseInt(windowDaysStr);
    }
    String windowSizeStr = config.get("eventsWindowSize");
    if (windowSizeStr != null) {
      Constants.timeoutSeconds = Integer.parseInt(windowSizeStr);
    }

	  Module m = ca.torvotix.common.helpers.TabListHelper.getTabById(EventTracker.eventsListEvent);
	  if(m != null && m.isStale()) {
		  m.setStale(false);
	  }
    ConfigNode[] items = config.getChildren("Items");
    // A missing Items section becomes an empty array, which gives an empty filter list.
    items = items == null ? new ConfigNode[0] : filterVisible(m, items);

    List<ConfigNode.Filter> filters = new ArrayList<>();

    // With two or more items, a combined filter comes first: the first item's filter, retitled,
    // gains every value of the others. For example, items A, B and C give one filter with A's, B's
    // and C's values.
    if (items.length >= 2) {
      ConfigNode.Filter filter = items[0].toFilter();
      filter.setTitle(((Context)listener).getString(R.string.all));
      String[] values;
      for (int i = 1; i < items.length; i++) {
        values = items[i].toFilter().getValues();
        for (String value : values) {
          filter.addValue(value);
        }
      }
      filters.add(filter);
    }
    // Each accessible item then adds its own filter, so the combined filter can hold values of
    // items that get no filter of their own.
    for (ConfigNode item : items) {
      if (ItemFilters.isAccessible(item)) {
        filters.add(item.toFilter());
      }
    }
    listener.onFilterLoaded(filters);
  }

}
