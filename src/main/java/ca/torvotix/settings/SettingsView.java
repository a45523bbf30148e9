package ca.torvotix.settings;

import android.view.View;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;

import java.util.List;

/**
 * The settings screen as the settings presenters drive it: the list of rows, the titles, and the
 * panes (phone: over the list; tablet: the detail pane) that open for a setting.
 */
public interface SettingsView extends View.OnClickListener {

	void setSections(List<? extends ListSection> sections);

	void refreshItems();

	void removeItem(ListRow row);

	/** Runs the setting with the given row id as if it had been tapped. */
	void openSetting(int id);

	void setScreenTitle(String title);

	void setDetailTitle(String title);

	void setDetailSubtitle(String subtitle);

	void showInstitutionSelection();

	void hideInstitutionSelection();

	void showModuleManagement();

	void showModuleDetails(String name);

	void showNotificationSettings();

	void showChatSettings();

	void showBlockedMembers();

	void showHiddenChannels();

	void showPushNotificationSettings();

	void setLoading(boolean loading);

	boolean isLoadingInProgress();
}
