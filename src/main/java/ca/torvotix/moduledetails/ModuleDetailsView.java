/*
 * Operations the module details presenter calls to render rows, re-render them and attach header
 * click handling.
 */
package ca.torvotix.moduledetails;

import android.view.View;

import ca.torvotix.common.model.ListSection;

import java.util.List;

public interface ModuleDetailsView {
    void refresh();
    void setActionListener(View.OnClickListener actionListener);
    void showRows(List<? extends ListSection> rows);
}
