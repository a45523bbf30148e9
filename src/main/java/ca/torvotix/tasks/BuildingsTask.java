/*
 * Downloads a buildings feed from the configured buildingsUrl and groups its building entries
 * under their campus location in AppState.buildingsByLocation. fetchBuildings validates the URL
 * and requests it. It then calls filterCampusBuildings to rebuild AppState.campusRoles, and after
 * that groupBuildings, which reads those campus roles, so the two calls must stay in this order.
 * Error responses and timeouts are logged and reported through publishProgressSafely with "error".
 * Every path returns the shared map.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.NetworkClient;
import ca.torvotix.comparators.BuildingComparator;
import ca.torvotix.comparators.CampusComparator;
import ca.torvotix.settings.BuildingsConfigHolder;

import com.c.config.Constants;
import com.c.a.util.AppUtils;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.Section;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * This class will fetch buildings
 * 
 *
 */
public class BuildingsTask extends BaseTask {
	
	public BuildingsTask() {
	}

	public BuildingsTask(Context context) {
	}
	
	/**
	 * Runs the fetch directly on the calling thread instead of through doInBackground.
	 */
	public void start() {
		fetchBuildings(new Object[0]);
	}	

	@Override
	protected Object doInBackground(Object... params) {
		return fetchBuildings(params);
	}
	
	protected Map<String, TreeSet<Section.CampusRole>> fetchBuildings(Object... params) {

		String url = BuildingsConfigHolder.getConfig().get("buildingsUrl");
		
		// validate url
		if(StringUtils.isEmpty(url)) {
			// An empty or invalid URL returns the map unchanged without making any request.
			return AppState.buildingsByLocation;
		} else {
			if(!isValidUrl(url)) {
				return AppState.buildingsByLocation;
			}
		}
		url = url.trim();
		url = url.replace(" ", "%20");

		final HttpRequest request = new HttpRequest(url);
		request.setKeepAlive(true);
		final HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);

        if(response != null) {
    		if(!response.isError()) {
    			Section buildingsCt = Section.parse(response.getBody());
    			filterCampusBuildings(buildingsCt);
    			groupBuildings(buildingsCt);    	        
    		} else {
    			final String error = "Error: " + response.getErrorMessage() 
    					+ "\nFrom: " + url;
    			AppUtils.logError(error);
    			
    			super.publishProgressSafely(new Object[] { "error" });
    		}
        } else {
			// timed out
			final String error = "Timed out waiting for a response from the network." 
					+ "\nFrom: " + url;
			AppUtils.logError(error);

        	super.publishProgressSafely(new Object[] { "error" });
        }

		return AppState.buildingsByLocation;
		
	}
	
    public static boolean isValidUrl(String url) {
		if(!StringUtils.isEmpty(url)) {
			final String pattern = "\\b(https?|http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
			return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(url).matches();
		} else {
			return false;
		}
	}
    
    private void filterCampusBuildings(Section buildingsCt) {
    	
    	if(buildingsCt != null) {
	    	// sort campuses and keep one role per campus name
	    	List<String> campuses = new ArrayList<String>();
	    	Section.CampusRole[] roles = buildingsCt.getRoles();
	    	AppState.campusRoles.clear();
			// The array is sorted before filtering, so among campus roles that share a name, the
			// first in CampusComparator order is the one kept.
			Arrays.sort(roles, new CampusComparator());
	    	for(final Section.CampusRole role : roles) {
	    		if("CAMPUS".equals(role.getType())) {
	        		if(!campuses.contains(role.getCampusName())) {
	        			campuses.add(role.getCampusName());
	        			AppState.campusRoles.add(role);
	        		}
				}
	    	}
    	}
    }

   
	private void groupBuildings(final Section buildingsCt) {
    	if(buildingsCt != null) {
	    	// populate the master buildings list...
			for( final Section.CampusRole campus : AppState.campusRoles) {
	    		// Each campus location gets a fresh empty set, which replaces any set stored under
	    		// the same key by an earlier run.
	    		final String location = campus.getAttribute((Object) "X-D-LOC");
	    		if(!StringUtils.isEmpty(location)) {
	    			// A TreeSet with BuildingComparator keeps buildings in that order and drops
	    			// any building that compares equal to one already present.
	    			final TreeSet<Section.CampusRole> campusBuildingSet = new TreeSet<Section.CampusRole>(new BuildingComparator());
	    			AppState.buildingsByLocation.put(location, campusBuildingSet);
				}
	    	}
			final Section.CampusRole[] master = buildingsCt.getRoles();
	        for(final Section.CampusRole building : master) {
	        	if("BUILDING".equals(building.getType())) {
		    		final String location = building.getAttribute((Object) "X-D-BLDG-LOC");
		    		if(!StringUtils.isEmpty(location)) {
		    			final TreeSet<Section.CampusRole> campusBuildingSet = AppState.buildingsByLocation.get(location);
		    			// Buildings whose location matches none of the campus locations set up
		    			// above are dropped.
		    			if(campusBuildingSet != null ) {
		    				// add to the campus grouping
		    				campusBuildingSet.add(building);
		    			}
		    		}
	        	}
	        }
    	}
    }

}
