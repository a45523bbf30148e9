/*
 * Fills a pane from whichever CampusRole the host screen selected. The phone detail screen and the
 * tablet split screen keep their selections in separate AppState fields, and getRole picks between
 * them by host type. The name falls back to the alternate name, and the numbers are the non-empty
 * ones in the role's details. A tap on a number dials right away when call permission is held;
 * otherwise the number is kept until the permission result comes back.
 */
package ca.torvotix.naitmobileprod.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.ImportantNoDetailScreen;
import ca.torvotix.services.IntentLauncher;

import com.c.a.model.Section;
import com.platform.core.model.SectionDetails;
import com.platform.core.util.StringUtils;

/**
 * Detail pane of an important number: its name and numbers. A tap on a number calls it (CALL_PHONE,
 * request 201); loadDetails shares the entry as text. The phone screen shows
 * AppState.selectedImportantNo, the tablet split screen AppState.selectedRole.
 */
public class ImportantNumberDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * The number waiting for the CALL_PHONE grant; a later tap made before the answer replaces it.
	 */
	private String pendingNumber;

	private Section.CampusRole getRole() {
		return getActivity() instanceof ImportantNoDetailScreen ? AppState.selectedImportantNo : AppState.selectedRole;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_importantno_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reload();
	}

	/** Shows the current selection again; with none the pane stays empty. */
	public void reload() {
		View view = getView();
		if (view == null) {
			return;
		}
		Section.CampusRole role = getRole();
		TextView name = (TextView) view.findViewById(R.id.importantno_detail_name);
		LinearLayout numbers = (LinearLayout) view.findViewById(R.id.importantno_detail_numbers);
		// Old rows are removed first, so a reload replaces the list instead of appending to it.
		numbers.removeAllViews();
		if (role == null) {
			name.setText("");
			return;
		}
		name.setText(getDisplayName(role));
		for (String number : getNumbers(role)) {
			TextView row = (TextView) getLayoutInflater().inflate(R.layout.widget_importantno_number, numbers, false);
			row.setText(number);
			// The tag carries the number to onClick.
			row.setTag(number);
			row.setOnClickListener(this);
			numbers.addView(row);
		}
	}

	/** Shares the name and numbers of the shown entry. */
	public void loadDetails() {
		Section.CampusRole role = getRole();
		if (role == null) {
			return;
		}
		// For a name A with numbers 1 and 2, the text is A, 1 and 2 on three lines.
		StringBuilder text = new StringBuilder(getDisplayName(role));
		for (String number : getNumbers(role)) {
			text.append('\n').append(number);
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, getDisplayName(role));
		share.putExtra(Intent.EXTRA_TEXT, text.toString());
		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

	@Override
	public void onClick(View v) {
		String number = (String) v.getTag();
		if (AppUtils.hasCallPermission(getActivity())) {
			IntentLauncher.dialPhone(getActivity(), number);
		} else {
			pendingNumber = number;
			IntentLauncher.requestPermission(getActivity(), Manifest.permission.CALL_PHONE, 201);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request 201 with a remembered number and a granted first result dials; on denial
		// the number stays stored until the next tap replaces it.
		if (requestCode == 201 && pendingNumber != null && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			IntentLauncher.dialPhone(getActivity(), pendingNumber);
			pendingNumber = null;
		}
	}

	private static String getDisplayName(Section.CampusRole role) {
		String name = role.getName();
		// An empty name falls back to the alternate name, and a null result becomes an empty
		// string so that setText and the StringBuilder never get null.
		if (StringUtils.isEmpty(name)) {
			name = role.getAlternateName();
		}
		return name == null ? "" : name;
	}

	private static java.util.List<String> getNumbers(Section.CampusRole role) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		SectionDetails details = role.getDetails();
		// Without details the role has no numbers, and only the name shows.
		if (details != null) {
			for (SectionDetails.Entry entry : details.getEntries()) {
				// Entries whose number is empty are skipped.
				if (!StringUtils.isEmpty(entry.getNumber())) {
					out.add(entry.getNumber());
				}
			}
		}
		return out;
	}
}
