/*
 * Hosts the login and signup forms, swapping LoginFragment or SignupFragment into R.id.container,
 * and runs Google and Facebook sign-in. On creation it reads a VIEW intent whose path holds
 * "/recordings/<digits>" and stores that id in MyApplication.showRecordingId. Each onStart arms a
 * timer that marks the user logged out and posts a LogoutEvent after TIMEOUT ms, unless onStop,
 * onLoggedOut or onResumeLoggedIn cancels it first. Google sign-in runs googleLogin, then
 * onActivityResult to build and connect a client, resolving failures through RC_SIGN_IN results,
 * then onConnected and GetIdTokenTask. Facebook sign-in chains the engine's Facebook login into
 * UserManager; both paths post a LoginEvent on success.
 */
package com.dorvira.mark2.activity;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.mark2.Events;
import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.fragments.LoginFragment;
import com.dorvira.mark2.fragments.SignupFragment;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.SettingsManager;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import rx.Observer;

public class SignupActivity extends BaseActivity implements
		LoginFragment.LoginListener,
		SignupFragment.SignupListener,
		GoogleApiClient.ConnectionCallbacks {

	// Logs the user out if no login happens within TIMEOUT ms
	private Timer timeoutTimer;

	/**
	 * 10000 ms gives a ten-second window, counted afresh from each onStart.
	 */
	private static int TIMEOUT = 10000;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the overridable no-argument variant, which here inflates activity_signup.
		setContentView();

		// Check for deep link
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri data = getIntent().getData();
			String path = data.getPath();
			// find() allows any prefix and any suffix, so "/app/recordings/42/edit" matches on
			// "/recordings/42" and stores 42; a digit run beyond long range would make parseLong
			// throw NumberFormatException.
			Pattern p = Pattern.compile(".*/recordings/(\\d+)");
			Matcher m = p.matcher(path);
			if (m.find()) {
				long recordingId = Long.parseLong(m.group(1));
				MyApplication.showRecordingId = recordingId;
			}
		}
	}

	protected void setContentView() {
		setContentView(R.layout.activity_signup);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A cancelled Timer cannot take new tasks, so any old one is cancelled and replaced,
		// keeping only one countdown live.
		if (timeoutTimer != null) timeoutTimer.cancel();
		timeoutTimer = new Timer();
		// The task runs on the Timer's own background thread, not the UI thread.
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Log out
				UserManager.setUserLoggedOut();
				Util.postEvent(new Events.LogoutEvent());
			}
		}, TIMEOUT);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping halts the countdown; the next onStart arms a new one with the full TIMEOUT.
		if (timeoutTimer != null) timeoutTimer.cancel();
		// Reset Google Api client
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Clearing the default account makes the next Google login prompt for an account
			// choice again.
			mGoogleApiClient.clearDefaultAccountAndReconnect();
		}
	}

	@Override
	protected void onLoggedOut() {
		// Cancel timers
		timeoutTimer.cancel();
		// Settings are reset before the signup form replaces whatever form was showing.
		SettingsManager.resetSettings();
		// Show signup screen
		showSignup();
	}

	@Override
	protected void onResumeLoggedIn(User loggedInUser) {
		super.onResumeLoggedIn(loggedInUser);
		// Cancel timers
		timeoutTimer.cancel();
		// A user already logged in on resume is announced with the same LoginEvent that a fresh
		// login posts.
		Util.postEvent(new Events.LoginEvent(loggedInUser));
	}

	private void showLogin() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, new LoginFragment()).commit();
	}

	private void showSignup() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, new SignupFragment()).commit();
	}

	@Override
	public void showSignupSelected() {
		showSignup();
	}

	@Override
	public void showLoginSelected() {
		showLogin();
	}

	@Override
	public void closeForm() {
	}

	/**
	 * GOOGLE LOGIN METHODS
	 */
	private boolean mIsResolving = false;
	/**
	 * mShouldResolve is true while a Google login still wants connection failures resolved;
	 * mIsResolving is true while a resolution screen is open, which blocks a second one from
	 * starting.
	 */
	private boolean mShouldResolve = false;
	GoogleApiClient mGoogleApiClient;
	/**
	 * These request codes tell sign-in resolution results and Play services results apart in
	 * onActivityResult.
	 */
	private final int RC_SIGN_IN = 1;
	private final int REQUEST_GOOGLE_PLAY_SERVICES = 2;

	@Override
	public void googleLogin() {
		Analytics.sendScreenActionEvent("Google Login");
		int playServicesAvailableResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (playServicesAvailableResult == ConnectionResult.SUCCESS) {
			// On success the method calls onActivityResult itself with RESULT_OK, so both this
			// path and the error-dialog path reach the same client-building branch.
			onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, RESULT_OK, null);
		} else {
			// Try to fix it
			handleGoogleApiError(playServicesAvailableResult, null);
		}
	}

	public void handleGoogleApiError(int errorCode, ConnectionResult connectionResult) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		if (googleApiAvailability.isUserResolvableError(errorCode)) {
			// The dialog's outcome returns to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES,
			// which builds the client only on RESULT_OK.
			googleApiAvailability.showErrorDialogFragment(this, errorCode, REQUEST_GOOGLE_PLAY_SERVICES);
		} else {
			// With a null connectionResult the message is just "ConnectionResult: " followed by
			// the code.
			Analytics.sendError("Google Login", "ConnectionResult: " + errorCode +
					((connectionResult != null) ? ", " + connectionResult.toString() : ""));
			Util.showInfo(getString(R.string.signin_error));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RC_SIGN_IN:
				// A cancelled resolution stops further resolving; either way the client
				// reconnects, and a new failure starts a resolution only if mShouldResolve is
				// still true.
				if (resultCode != RESULT_OK) {
					mShouldResolve = false;
				}
				mIsResolving = false;
				mGoogleApiClient.connect();
				break;

			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode == RESULT_OK) {
					// A fresh client is built each time this branch runs, replacing any previous
					// one.
					mGoogleApiClient = new GoogleApiClient.Builder(this)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
								public void onConnectionFailed(ConnectionResult connectionResult) {
									// Failures are acted on only while a login wants resolution
									// and none is in progress; otherwise they are ignored.
									if (!mIsResolving && mShouldResolve) {
										if (connectionResult.hasResolution()) {
											try {
												connectionResult.startResolutionForResult(SignupActivity.this, RC_SIGN_IN);
												// The result of the resolution screen arrives back
												// as RC_SIGN_IN.
												mIsResolving = true;
											} catch (IntentSender.SendIntentException e) {
												// If the resolution intent cannot be sent, the
												// client simply tries connecting again.
												mIsResolving = false;
												mGoogleApiClient.connect();
											}
										} else {
											handleGoogleApiError(connectionResult.getErrorCode(), connectionResult);
										}
									}
								}
							})
							.addApi(Plus.API)
							.addScope(new Scope(Scopes.PROFILE))
							.addScope(new Scope(Scopes.EMAIL))
							.build();
					// Set before connect so that failures from this very connect are resolved.
					mShouldResolve = true;
					mGoogleApiClient.connect();
					Util.showInfo(getString(R.string.logging_in));
				} else {
					Analytics.sendError("Google Login", "Request Play Services: " + resultCode);
					Util.showInfo(getString(R.string.signin_error));
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Stop resolving connection errors
		mShouldResolve = false;
		// Get the id token
		new GetIdTokenTask().execute();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	/**
	 * Shows a progress dialog, fetches an ID token off the UI thread for the account the connected
	 * client signed in with, then logs in through UserManager; the dialog closes on completion, on
	 * error or on a null token.
	 */
	private class GetIdTokenTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog d;
		@Override
		protected String doInBackground(Void... params) {
			String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
			Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);

			// The "audience:server:client_id:" form makes getToken return an ID token for that
			// server client id rather than an OAuth access token.
			String scopes = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

			// Stays null when getToken fails, and onPostExecute treats null as failure.
			String idToken = null;
			try {
				idToken = GoogleAuthUtil.getToken(getApplicationContext(), account, scopes);
			} catch (IOException | GoogleAuthException e) {
				Analytics.sendError("Google Login", "Error retrieving ID token." + e);
				Util.showInfo(getString(R.string.signin_error));
			}
			return idToken;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate dialog with no title, dismissed only by the branches in
			// onPostExecute.
			d = ProgressDialog.show(SignupActivity.this, null, getString(R.string.logging_in), true);
		}

		@Override
		protected void onPostExecute(String idToken) {
			if (idToken != null) {
				Analytics.sendScreenActionEvent("Google Login Success");
				// onNext posts the LoginEvent, but the dialog stays up until the stream completes
				// or fails.
				ObservableHelper.call(UserManager.loginWithGoogleDetails(idToken), SignupActivity.this)
						.subscribe(new Observer<User>() {
							@Override
							public void onCompleted() {
								d.dismiss();
							}

							@Override
							public void onError(Throwable t) {
								Analytics.sendError("Google Login", "loginWithGoogleDetails: " + t);
								Util.showInfo(getString(R.string.signin_error));
								d.dismiss();
							}

							@Override
							public void onNext(User user) {
								Analytics.sendScreenActionEvent("Login Success");
								Util.postEvent(new Events.LoginEvent(user));
							}
						});
			} else {
				Analytics.sendError("Google Login", "ID token is null");
				Util.showInfo(getString(R.string.signin_error));
				d.dismiss();
			}
		}
	}

	/**
	 * FACEBOOK LOGIN METHODS
	 */
	@Override
	public void facebookLogin() {
		Analytics.sendScreenActionEvent("Facebook Login");
		// The outer observer receives the Facebook token and starts the backend login; its
		// onCompleted does nothing.
		ObservableHelper.call(DorviRaEngine.engine().facebookManager().login(), this)
				.subscribe(new Observer<String>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						Util.showInfo("Login error");
						Analytics.sendError("Facebook Login", e.toString());
					}

					@Override
					public void onNext(String fbToken) {
						Analytics.sendScreenActionEvent("Facebook Login Success");
						ObservableHelper.call(UserManager.loginWithFacebookDetails(fbToken), SignupActivity.this)
								.subscribe(new Observer<User>() {
									@Override
									public void onCompleted() {
									}

									@Override
									public void onError(@NotNull Throwable e) {
										e.printStackTrace();
										Util.showInfo(getString(R.string.login_error) + e.toString());
										Analytics.sendError("Login", e.toString());
										// A failed backend login still posts a LoginEvent,
										// carrying the throwable instead of a user.
										Util.postEvent(new Events.LoginEvent(e));
									}

									@Override
									public void onNext(User user) {
										Analytics.sendScreenActionEvent("Login Success");
										Util.postEvent(new Events.LoginEvent(user));
									}
								});
					}
				});
	}

}
