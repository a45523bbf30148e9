// Stand-in for the vendor SDK's logout result under a second name (outside code, not served by any
// registry): the same thing as com.mobile.sdk.model.LogoutResult. The app reads no member of it.
package com.campus.app.model;

import com.mobile.sdk.model.LogoutResult;

public class LogoutResponse extends LogoutResult {
}
