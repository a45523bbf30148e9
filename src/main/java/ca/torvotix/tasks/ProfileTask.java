/*
 * Requests a profile, attaching credentials only when authenticated is true, and returns the first
 * item parsed from the body, or null. An error reply sets failed and publishes a one-element
 * "error" progress array.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.CommonUtil;

import com.c.config.Constants;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.ItemParser;
import com.platform.core.util.StringUtils;
import ca.torvotix.NetworkClient;

public class ProfileTask extends BaseTask {

	private String url = null;
	private boolean authenticated = false;
	
	// Set when the request came back with an error.
	protected boolean failed = false;
	
	private Context context = null;

	public ProfileTask(Context context, String url, boolean authenticated) {
		this.context = context;
		this.url = url;
		this.authenticated = authenticated;
	}

	protected ItemParser.Item fetchProfile(Object... errorMessage) {
		ItemParser.Item profileItem = null;
			
		if (!StringUtils.isEmpty(url)) {

			HttpRequest request = new HttpRequest(url.trim());
			if(authenticated)
			{
				request.setAuth(Credentials.getInstance());
			}
			
			
			HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis*2L);
			// A null response leaves failed false, publishes nothing and returns null.
			if (response != null) {
				if (response.isError()) {

					// After the logout the code continues, so a 401 still marks the failure and
					// publishes error progress.
					if(response.getStatusCode() == 401) {
					//	Bad creds, log user out.
						CommonUtil.logout(context);
					}
					
					failed = true;
					errorMessage = new Object[1];
					errorMessage[0] = "error";
					publishProgressSafely(errorMessage);
				} else {
					
					ItemParser contacts = ItemParser.parse(response.getBody());
					// A null parser or one with no items leaves the result null.
					if(contacts!=null && !contacts.isEmpty())
					{
						profileItem = contacts.getItem();
						
					}
				}
			} 
			
		}
		return profileItem;
	}

	
	@Override
	protected Object doInBackground(Object... errorMessage) {
		ItemParser.Item profileItem = null;
		
		profileItem = fetchProfile(errorMessage);
		return profileItem;
	}
	
}
