/*
 * A settings item drawn as a header, with an optional text color.
 */
package ca.torvotix.settings.model;

public class SettingsHeader extends SettingsItem {

    public int textColor = -1;

    public SettingsHeader(int itemId) {
        super(itemId);
    }

    @Override
    public int getViewType() {
        return 4;
    }
}
