package ca.torvotix.naitmobileprod.ui.contracts;

import com.c.a.model.Section;

/**
 * Screen controls: toggle selectable and active state, set a role listener, and clear.
 */
public interface ScreenActions {

    void setSelectable(boolean selectable);

    void setListener(Section.CampusRole listener);

    void clear();

    void setActive(boolean active);

}
