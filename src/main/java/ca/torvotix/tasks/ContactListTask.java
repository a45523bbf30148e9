/*
 * Fetches a contact list from a URL with the stored credentials and turns each parsed entry into a
 * Campus.Contact built from a string map; doInBackground returns the resulting array. Nothing is
 * requested unless both the cached password entry and the URL are non-empty. A 401 reply logs the
 * user out and yields null. Other error replies and a null response publish a one-element "error"
 * progress array. An empty or unparseable body yields null and publishes no progress.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;

import com.c.config.Constants;
import com.c.a.model.Campus;
import com.c.a.model.ContactParser;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;
import com.platform.core.data.cache.AppCache;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

 public class ContactListTask extends BaseTask<Object, Object, Campus.Contact[]> {

	private String url = null;
	private boolean authenticated = false;
	private int count = 0;
	
	private Context context = null;

	public ContactListTask(Context context, String url, boolean authenticated) {
		this.context = context;
		this.url = url;
		this.authenticated = authenticated;
	}

	/**
	 * Returns null on every path except a successful reply with at least one parsed contact. Even
	 * then the array may be empty, if no entry has both a display name and a user name.
	 */
	protected Campus.Contact[] fetchContacts(Object... errorMessage) {
		Campus.Contact[] contacts = null;
		
		// When either value is empty the method returns null straight away, with no request and no
		// progress.
		if(!StringUtils.isEmpty(AppCache.getInstance().getString("com.dub.app.auth_password")) && !StringUtils.isEmpty(url)) {
			
			HttpRequest request = new HttpRequest(url.trim());
			request.setAuth(Credentials.getInstance());
			
			HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis*2L);
			if (response !=null) {
				
				if(response.isError()) {
	
					if(response.getStatusCode() == 401) {
					//	Bad creds, log user out.
						CommonUtil.logout(context);
						// Returning here means no error progress is published for a 401.
						return null;
	
					}
	
					// The parameter is reassigned to a new one-element array, so the array the
					// caller passed in is left as it was.
					errorMessage = new Object[1];
					errorMessage[0] = "error";
					publishProgressSafely(errorMessage);
					
				} else {
				
				
				ContactParser parser = ContactParser.parse(response.getBody());
				if(parser != null && parser.getContacts().length > 0){
					
					List<Campus.Contact> contactList = new ArrayList<Campus.Contact>();
					
					ContactParser.Contact[] cds = parser.getContacts();
					String firstName;
			        String lastName;
			        String prefix;
			        String preferredName;
			        String id;
			        String description;
			        String email;
			        String isPrimary;
			        String phone;
			        String userName;
					for(int i =0; i<cds.length; i++) {
						Hashtable<String,String> temp = new Hashtable<String,String>();
						prefix = cds[i].getPrefix();
						firstName = cds[i].getFirstName();
						lastName = cds[i].getLastName();
						// Joins whichever name parts are non-null, each followed by a space except
						// the last name. Prefix "Dr", first "Ann" and a null last name give "Dr
						// Ann " with a trailing space. All three null give "", which the check
						// below rejects.
						preferredName = ((prefix != null) ? prefix + " " : "");
						preferredName += ((firstName != null) ? firstName + " " : "");
						preferredName += ((lastName != null) ? lastName : "");
						id = cds[i].getId();
						description = cds[i].getDescription();
						email = cds[i].getEmail();
						isPrimary = cds[i].getIsPrimary();
						phone = cds[i].getPhone();
						userName = cds[i].getUserName();
						
						if (!StringUtils.isEmpty(preferredName) && !StringUtils.isEmpty(userName)) {
							temp.put("preferredName",preferredName);
							// isPrimary is compared ignoring case, so "TRUE" selects
							// AppState.primaryCategory and anything else, empty included, selects
							// AppState.defaultCategory.
							temp.put("category",!StringUtils.isEmpty(isPrimary) && isPrimary.equalsIgnoreCase("true") ? AppState.primaryCategory : AppState.defaultCategory);
							temp.put("userName", userName);
							// Optional fields are stored only when non-empty, so no null value
							// ever reaches the Hashtable, which rejects nulls.
							if(!StringUtils.isEmpty(id)) {
								temp.put("id", id);
							}
							if(!StringUtils.isEmpty(description)) {
								temp.put("description", description);
							}
							
							if(!StringUtils.isEmpty(email)) {
								temp.put("email", email);
							}
							
							if(!StringUtils.isEmpty(isPrimary)) {
								temp.put("isPrimary", isPrimary);
							}
							
							if(!StringUtils.isEmpty(phone)) {
								temp.put("phone", phone);
							}

							contactList.add(new Campus.Contact(temp) );
						}
					}
					
					contacts = contactList.toArray(new Campus.Contact[]{});
					
					
				}
			}
			
			} else {
				// Reached when NetworkClient.execute returned null.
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
		
		contacts = fetchContacts(errorMessage);
		return contacts;
	}
	
}
