/*
 * Creates list view holders for a fixed set of view types, each inflating its own layout into the
 * parent.
 */
package ca.torvotix.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ca.torvotix.common.holders.ModuleGroupViewHolder;
import ca.torvotix.common.holders.StaticTextViewHolder;
import ca.torvotix.common.holders.TransparentViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.search.ui.RoleViewHolder;

public class LayoutViewHolderFactory implements ViewHolderFactory {
  private LayoutInflater	     inflater;
  
   public LayoutViewHolderFactory(LayoutInflater inflater){
    super();
    this.inflater = inflater; 
  }
  
  @Override 
  public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
    ListItemViewHolder holder = null;
    
    // Only types 1, 7, 18 and 11 are handled; any other type returns null. Inflating with
    // attachToRoot false leaves attaching the view to the list.
    switch (viewType) {
      case 1:
        return new ModuleGroupViewHolder(inflater.inflate(R.layout.module_management_recycler_group_layout,parent,false));
      case 7:
        return new TransparentViewHolder(inflater.inflate(R.layout.transparent_view_holder_with_height_layout,parent,false));
      case 18:
        return new StaticTextViewHolder(inflater.inflate(R.layout.widget_static_text,parent,false));

      case 11:
        return new RoleViewHolder(inflater.inflate(R.layout.common_search_text_layout_with_radio_box,parent,false));

    }
    
    
    return holder;
  }
  
}
