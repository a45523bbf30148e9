// Stand-in for the vendor SDK's institution defaults (outside code, not served by any registry): the
// info-module values the app hands over after loading the campus config.
package com.c.a.model;

public class Defaults {

	private static final Defaults INSTANCE = new Defaults();

	private String organization;
	private String serviceTag;
	private String stage;
	private String mobileAppId;

	public static Defaults getInstance() {
		return INSTANCE;
	}

	public synchronized void setOrganization(String organization) {
		this.organization = organization;
	}

	public synchronized void setServiceTag(String serviceTag) {
		this.serviceTag = serviceTag;
	}

	public synchronized void setStage(String stage) {
		this.stage = stage;
	}

	public synchronized void setMobileAppId(String mobileAppId) {
		this.mobileAppId = mobileAppId;
	}
}
