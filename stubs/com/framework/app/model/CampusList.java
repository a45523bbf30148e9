// Stand-in for the vendor SDK's campus list under this name (outside code, not served by any
// registry): the app uses only CampusList.Campus, which is CampusResponse.Campus inherited.
package com.framework.app.model;

import com.campus.app.model.CampusResponse;

public class CampusList extends CampusResponse {
}
