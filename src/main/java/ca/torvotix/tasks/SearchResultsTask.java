/*
 * Runs an optionally authenticated search and returns the parsed contacts sorted by
 * ResultComparator, recording the reply's "totalResults" for getTotalResults. A 401 logs the user
 * out and returns null with no progress. Other errors and a null response publish a one-element
 * "error" progress array.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.comparators.ResultComparator;

import com.c.config.Constants;
import com.c.a.model.Campus;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;

import java.util.Arrays;

public class SearchResultsTask extends BaseTask<Object, Object, Campus.Contact[]> {
	
	private String url = null;
	private boolean authenticated = false;
	private Context context = null;
	/**
	 * Stays 0 until a reply with at least one contact is parsed, and no later call resets it.
	 */
	private int totalResults = 0;

	public SearchResultsTask(Context context, String url, boolean authenticated) {
		this.context = context;
		this.url = url;
		this.authenticated = authenticated;
	}

	public int getTotalResults() {
		return this.totalResults;
	}

	protected Campus.Contact[] fetchResults(Object... errorMessage)  {
		Campus.Contact[] contacts = null;

		if (!StringUtils.isEmpty(url)) {

			HttpRequest request = new HttpRequest(url.trim());
			if(authenticated)
			{
				request.setAuth(Credentials.getInstance());
			}

			HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis*2L);
			if (response != null) {
				if (! response.isError()) {
					Campus c = Campus.parse(response.getBody());

					// An unparseable body or an empty contact list returns null with no progress
					// and leaves totalResults unchanged.
					if (c != null && c.getContacts().length > 0) {
						contacts = c.getContacts();
						// Sorts the array from getContacts in place before it is returned.
						Arrays.sort(contacts, new ResultComparator());
						this.totalResults =c.getInt("totalResults");
					}
				} else {

					if(response.getStatusCode() == 401) {
						//	Bad creds, log user out.
						CommonUtil.logout(context);
						return null;

					}
					errorMessage = new Object[1];
					errorMessage[0] = "error";
					publishProgressSafely(errorMessage);
				}
			} else {
				errorMessage = new Object[1];
				errorMessage[0] = "error";
				publishProgressSafely(errorMessage);
			}
		}

		return contacts;
	}

	@Override
	protected Campus.Contact[] doInBackground(Object... errorMessage) {
		Campus.Contact[] contacts = null;

		contacts = fetchResults(errorMessage);
		return contacts;
	}

}
