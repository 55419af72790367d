/*
 * Shows one credentials dialog for the URL passed as the intent's data and opens that URL with the
 * passed params once the user confirms. Stored credentials and the remember flag for the URL
 * prefill the fields. If a register URL is given, a link to it is shown as well. On OK the
 * username and password go to HttpManager, and CredentialsManager stores them, or clears them,
 * according to the checkbox. The URL, register URL and params survive recreation through saved
 * state, and every way out of the dialog removes it and finishes the activity.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.CredentialsManager;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.HttpManager;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.UrlHandler;

public class CredentialsActivity extends Activity {
	/**
	 * Target URL from the intent data; it is also the key for stored credentials.
	 */
	private String mUrl;
	/**
	 * Optional REGISTER_URL extra; when null, no register link is shown.
	 */
	private String mRegisterUrl;
	/**
	 * PARAMS bundle passed unchanged to UrlHandler.openUrl on OK.
	 */
	private Bundle mParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first launch all three values come from the intent; with no intent or no data they
		// stay null.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				Uri uri = intent.getData();
				if (uri != null) {
					mUrl = uri.toString();
					mRegisterUrl = intent.getStringExtra("REGISTER_URL");
					mParams = intent.getBundleExtra("PARAMS");
				}
			}
		}
		else {
			// Keys must match the ones written in onSaveInstanceState.
			mUrl = savedInstanceState.getString("URL");
			mRegisterUrl = savedInstanceState.getString("REGISTER_URL");
			mParams = savedInstanceState.getBundle("PARAMS");
		}
		
		// The dialog id is the title's string resource id; removeDialog uses the same id. A
		// recreated activity gets the dialog back from its saved state.
		if (savedInstanceState == null) {
			showDialog(R.string.credential_dialog_title);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("URL", mUrl);
		outState.putString("REGISTER_URL", mRegisterUrl);
		outState.putBundle("PARAMS", mParams);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case R.string.credential_dialog_title:
			// Final copy so the button listeners below can capture the URL.
			final String url = mUrl;
			
			View credLayout = View.inflate(this, R.layout.catalog_credentials,
					null);
			final EditText usernameView = (EditText) credLayout
					.findViewById(R.id.credentials_username);
			final EditText passwordView = (EditText) credLayout
					.findViewById(R.id.credentials_password);
			final CheckBox checkboxView = (CheckBox) credLayout.findViewById(R.id.checkbox);
			
			// If CredentialsManager throws IllegalArgumentException, the fields keep their
			// inflated contents and the dialog still shows.
			try {
				// Restore the credentials stored if any
				CredentialsManager.Credentials creds = CredentialsManager
						.getInstance().getCredentials(getApplicationContext(),
								url);
				if (creds != null) {
					if (usernameView != null) {
						usernameView.setText(creds.username);
					}
					if (passwordView != null) {
						passwordView.setText(creds.password);
					}
				}
				if (checkboxView != null){
					// The checkbox mirrors the stored remember flag for this URL.
					checkboxView.setChecked(CredentialsManager.getInstance().getRememberCredentials(this, url));
				}
			} catch (IllegalArgumentException e) {
				// Do nothing
			}

			TextView registerView = (TextView) credLayout
					.findViewById(R.id.credentials_register);
			if (registerView != null && mRegisterUrl != null) {
				CharSequence register1 = getText(R.string.credentials_register1);
				CharSequence register2 = getText(R.string.credentials_register2);
				// Text is register1 + " " + register2.
				registerView.setText(TextUtils.concat(register1, " ", register2), TextView.BufferType.SPANNABLE);
				Spannable str = (Spannable)registerView.getText();
				// The span covers only register2: it starts after register1 plus the space. With a
				// register1 of length 10, it runs from 11 to 11 + register2's length. Its onClick
				// is empty; taps are handled by the view listener below.
				str.setSpan(new ClickableSpan() {
					
					@Override
					public void onClick(View widget) {
						// no op
					}
				}, register1.length()+1, register1.length()+1+register2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				registerView.setVisibility(View.VISIBLE);
				registerView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Leaves for the register page in a browser and finishes without opening
						// mUrl.
						UrlHandler.openBrowserUrl(CredentialsActivity.this, mRegisterUrl);
						mRegisterUrl = null;
						finish();
					}
				});
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.credential_dialog_title).setView(
							credLayout).setPositiveButton(R.string.generic_dialog_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									String username = null;
									String password = null;
									try {
										if (usernameView != null) {
											username = usernameView.getText().toString();
										}
										if (passwordView != null) {
											password = passwordView.getText().toString();
										}
										boolean remember = false;
										if (checkboxView != null) {
											remember = checkboxView.isChecked();
										}
										// Both values are non-null whenever both views were found;
										// empty strings still pass this check.
										if (password != null && username != null) {
											// HttpManager gets the credentials whether or not
											// remember is checked.
											HttpManager.getInstance()
													.setCredentials(url,
															username, password);
											if (remember) {
												CredentialsManager
														.getInstance()
														.setCredentials(
																CredentialsActivity.this, url,
																username,
																password);												
											} else {
												// When remember is off, the stored credentials for
												// this URL are overwritten with empty strings.
												CredentialsManager.getInstance()
												.setCredentials(CredentialsActivity.this, url, "", "");
											}
											CredentialsManager.getInstance().setRememberCredentials(CredentialsActivity.this, url, remember);
										}
									} catch (IllegalArgumentException e) {
										// Do nothing
									}
									// The URL is opened even if the block above threw or the views
									// were missing.
									removeDialog(R.string.credential_dialog_title);
									mRegisterUrl = null;										
									UrlHandler.openUrl(CredentialsActivity.this, url, mParams);
									finish();
								}
							}).setNegativeButton(R.string.generic_dialog_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel and back-out both finish without opening the URL.
									removeDialog(R.string.credential_dialog_title);
									mRegisterUrl = null;
									finish();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
									removeDialog(R.string.credential_dialog_title);
									mRegisterUrl = null;
									finish();
								}
							});
			dialog = builder.create();
			break;
		default:
			// Any id other than the credentials title is handled by the default implementation.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

}
