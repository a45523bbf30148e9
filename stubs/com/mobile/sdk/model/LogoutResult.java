// Stand-in for the vendor SDK's logout result (outside code, not served by any registry): the type of what
// a logout task hands back when it is done. The app reads no member of it.
package com.mobile.sdk.model;

public class LogoutResult {
}
