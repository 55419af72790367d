/*
 * Keeps login data per server in the default SharedPreferences, keyed by the URL's encoded
 * authority, so URLs with the same authority share one entry. The username and password are stored
 * under CREDS_U_ and CREDS_P_ keys and a remember flag under CREDS_R_. Each write also appends the
 * authority to a semicolon-separated list under CREDS_LIST_KEY. All access goes through a lazily
 * created single instance, and a null URL or one without an authority raises
 * IllegalArgumentException.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public final class CredentialsManager {

	private static final String CREDS_LIST_KEY = "CREDS_LIST_KEY";
	private static final String CREDS_U_PREFIX = "CREDS_U_";
	private static final String CREDS_P_PREFIX = "CREDS_P_";
	private static final String CREDS_R_PREFIX = "CREDS_R_";

	private static CredentialsManager sInstance;

	private CredentialsManager() {

	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized CredentialsManager getInstance() {
		if (sInstance == null) {
			sInstance = new CredentialsManager();
		}
		return sInstance;
	}

	public boolean hasCredentials(Context context, String url) throws IllegalArgumentException {
		return getCredentials(context, url) != null;
	}

	/**
	 * Returns credentials only when both the username key and the password key exist; a stored
	 * remember flag on its own does not count. Example: for the authority host:8080 the keys are
	 * CREDS_U_host%3A8080 and CREDS_P_host%3A8080, because Uri.encode escapes the colon.
	 */
	public Credentials getCredentials(Context context, String url) throws IllegalArgumentException {
		Credentials creds = null; // Credentials for the given URL, returned by
											// the method or null if they are
											// not known
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); // Shared
																						// preferences
																						// client's
																						// call
		String authority = getEncodedAuthorityFromUrl(url); // URL's authority
															// encoded
		if (authority != null) {
			String uKey = CredentialsManager.CREDS_U_PREFIX + authority; // Username
																			// preference
																			// key
			String pKey = CredentialsManager.CREDS_P_PREFIX + authority; // Password
																			// preference
																			// key

			if (sp.contains(uKey) && sp.contains(pKey)) { // Return credentials
															// if they exist
				creds = new Credentials(sp.getString(uKey, ""),
						sp.getString(pKey, "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return creds;
	}

	/**
	 * The authority is appended to the list on every call, so saving the same authority twice
	 * records it twice, as in hostA;hostA. commit writes the list, username and password together
	 * and waits for the result.
	 */
	public void setCredentials(Context context, String url, String username, String password)
			throws IllegalArgumentException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); // Shared
																						// preferences
																						// client's
																						// call
		SharedPreferences.Editor ed = sp.edit();
		String authority = getEncodedAuthorityFromUrl(url); // URL's authority
															// encoded
		if (authority != null) { // Add given credentials if valid
			// Also add the authority to the list
			if (sp.contains(CredentialsManager.CREDS_LIST_KEY)) {
				ed.putString(CredentialsManager.CREDS_LIST_KEY,
						sp.getString(CredentialsManager.CREDS_LIST_KEY, "") + ";" + authority); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				ed.putString(CredentialsManager.CREDS_LIST_KEY, authority);
			}
			ed.putString(CredentialsManager.CREDS_U_PREFIX + authority, username);
			ed.putString(CredentialsManager.CREDS_P_PREFIX + authority, password);
			ed.commit();
		}
	}

	/**
	 * Updates the authority list the same way setCredentials does, then stores only the boolean
	 * flag.
	 */
	public void setRememberCredentials(Context context, String url, boolean rememberCredentials)
			throws IllegalArgumentException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); // Shared
																						// preferences
																						// client's
																						// call
		SharedPreferences.Editor ed = sp.edit();
		String authority = getEncodedAuthorityFromUrl(url); // URL's authority
															// encoded
		if (authority != null) { // Add "Remember" preference if valid
			// Also add the authority to the list
			if (sp.contains(CredentialsManager.CREDS_LIST_KEY)) {
				ed.putString(CredentialsManager.CREDS_LIST_KEY,
						sp.getString(CredentialsManager.CREDS_LIST_KEY, "") + ";" + authority); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				ed.putString(CredentialsManager.CREDS_LIST_KEY, authority);
			}
			ed.putBoolean(CredentialsManager.CREDS_R_PREFIX + authority, rememberCredentials);
			ed.commit();
		}
	}

	/**
	 * Defaults to true when no flag has been stored for this authority.
	 */
	public boolean getRememberCredentials(Context context, String url)
			throws IllegalArgumentException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); // Shared
																						// preferences
																						// client's
																						// call
		String authority = getEncodedAuthorityFromUrl(url); // URL's authority
															// encoded
		return sp.getBoolean(CredentialsManager.CREDS_R_PREFIX + authority, true);
	}

	/**
	 * Runs two checks. A null URL is rejected at once. A URL with no authority makes Uri.encode
	 * return null, which is rejected too, so callers never receive null.
	 */
	private String getEncodedAuthorityFromUrl(String url) throws IllegalArgumentException {
		if (url == null) {
			throw new IllegalArgumentException();
		}
		String authority = Uri.encode(Uri.parse(url).getAuthority()); // URL's
																		// encoded
																		// authority
		if (authority == null) {
			throw new IllegalArgumentException();
		}
		return authority;
	}

	/**
	 * A plain holder with public, mutable fields; getCredentials builds a new one on each
	 * successful call.
	 */
	public static class Credentials {
		public Credentials(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public String username;
		public String password;
	}
}
