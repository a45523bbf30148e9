// Stand-in for the vendor SDK's user credentials (outside code, not served by any registry): only the
// members the app calls. HttpRequest.setAuth sends them as HTTP Basic authorization.
package com.c.a.model;

public class Credentials {

	private static final Credentials INSTANCE = new Credentials();

	private volatile String username;
	private volatile String password;

	public static Credentials getInstance() {
		return INSTANCE;
	}

	/** The same shared credentials as getInstance(). */
	public static Credentials getDefault() {
		return INSTANCE;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserName(String username) {
		setUsername(username);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	String getPassword() {
		return password;
	}
}
