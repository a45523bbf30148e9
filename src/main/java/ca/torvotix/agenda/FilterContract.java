/*
 * Listener that receives the built list of filter definitions.
 */
package ca.torvotix.agenda;

import com.c.a.model.ConfigNode;

import java.util.List;

public interface FilterContract {
  public interface FilterListener {
    public void onFilterLoaded(List<ConfigNode.Filter> filters);
  }
}
