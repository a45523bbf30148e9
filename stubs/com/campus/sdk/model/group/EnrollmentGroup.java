// Stand-in for the vendor SDK's result row of the registration login check under this name
// (outside code, not served by any registry): the app only passes arrays of it on and calls no
// member.
package com.campus.sdk.model.group;

public class EnrollmentGroup {
}
