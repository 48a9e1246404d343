/*
 * Runs the onboarding screen. It records a recording id from a deep link, animates the subtitles,
 * loads showcased recordings into the background video, and starts a timeout on each post-resume
 * that treats the user as logged out unless onResumeLoggedIn cancels it first. The bottom buttons
 * open an email login or signup fragment in formHolder, or start Google or Facebook sign-in, and
 * successful logins are posted as Events.LoginEvent. Google sign-in runs from onActivityResult
 * through a GoogleApiClient, with its connection failures resolved one at a time, and ends in
 * GetIdTokenTask.
 */
package com.dorvira.mark2.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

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
import com.dorvira.mark2.fragments.video.SplashVideoPlayer;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.recording.Recording;
import com.dorvira.model.data.recording.RecordingManager;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import rx.Observer;

public class SplashActivity extends BaseActivity implements LoginFragment.LoginListener, SignupFragment.SignupListener, GoogleApiClient.ConnectionCallbacks {

	/**
	 * Milliseconds to wait for a logged-in user before showing the login buttons: 10000 ms, so ten
	 * seconds after each post-resume.
	 */
	private static int TIMEOUT = 10000;

	@BindView(R.id.logo) View title;
	@BindView(R.id.subtitle1) View subtitle1;
	@BindView(R.id.subtitle2) View subtitle2;
	@BindView(R.id.bottom_layout) View bottomView;
	@BindView(R.id.previewHolder) View videoHolder;
	@BindView(R.id.preview) SplashVideoPlayer videoView;
	@BindView(R.id.container) ViewGroup formHolder;
	@BindView(R.id.button_email_login) View emailLoginButton;

	/**
	 * The fragment currently in formHolder, kept so that closeForm can remove it; isFormOpen
	 * decides whether back closes it or leaves the screen.
	 */
	private Fragment activeForm;

	private Timer timeoutTimer;

	// Google
	private final int RC_SIGN_IN = 1;
	/**
	 * Used by googleLogin directly and also passed to the Play Services error dialog, so both
	 * routes end in the same onActivityResult branch.
	 */
	private final int REQUEST_GOOGLE_PLAY_SERVICES = 2;
	private boolean isFormOpen = false;
	GoogleApiClient mGoogleApiClient;

	/**
	 * mIsResolving is true while a resolution started for RC_SIGN_IN is open, so further failures
	 * don't start another. mShouldResolve is set when a Google login begins and cleared on
	 * connect, or when the user backs out of a resolution.
	 */
	private boolean mIsResolving = false;
	private boolean mShouldResolve = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the content view ( call super.onCreate first )
		setContentView(R.layout.activity_splash);
		ButterKnife.bind(this);

		// Remember the recording Id from a deep link
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri data = getIntent().getData();
			String path = data != null ? data.getPath() : null;
			if (path != null) {
				// find matches anywhere in the path, so a path such as /share/recordings/42 yields
				// the id 42.
				Pattern p = Pattern.compile(".*/recordings/(\\d+)");
				Matcher m = p.matcher(path);
				if (m.find()) {
					long recordingId = Long.parseLong(m.group(1));
					MyApplication.showRecordingId = recordingId;
				}
			}
		}
		
		// Tap to play/pause
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.togglePlay();
			}
		});

		// Kept hidden until the showcased recordings arrive, when onStart fades it in.
		videoHolder.setVisibility(View.INVISIBLE);

		// Browsing without an account
		findViewById(R.id.button_browse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.showTour();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Hide bottom views
		bottomView.setVisibility(View.INVISIBLE);
		
		
		// Slide in words
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
		// The two subtitles slide in from opposite sides, the second starting one second after the
		// first.
		animation.setStartOffset(2000);
		subtitle1.startAnimation(animation);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		animation2.setStartOffset(3000);
		subtitle2.startAnimation(animation2);

		// Load background video
		ObservableHelper.call(RecordingManager.fetchShowcasedRecordings(0, DorviRaEngine.engine().itemsPerPage()), this)
				.toList()
				.subscribe(new Observer<List<? extends Recording>>() {
					@Override
					public void onCompleted() {}

					// Errors are ignored, so on failure the video holder simply stays hidden.
					@Override
					public void onError(Throwable e) {}

					@Override
					public void onNext(List<? extends Recording> recordings) {
						
						// Builds parallel arrays in list order, so videoUrls[i] and videoIds[i]
						// describe the same recording. An empty list gives empty arrays but still
						// fades the holder in.
						int numRecordings = recordings.size();
						String[] videoUrls = new String[numRecordings];
						long[] videoIds = new long[numRecordings];

						for (int i=0; i<numRecordings; i++) {
							Recording rec = recordings.get(i);
							videoUrls[i] = MyApplication.getRecordingVideoUrl(rec.userId(), rec.id());
							videoIds[i] = rec.id();
						}
						
						videoView.setData(videoUrls, videoIds);

						videoHolder.setVisibility(View.VISIBLE);
						// Alpha is set to 0 before the one-second fade because the holder has just
						// become visible at full opacity.
						videoHolder.setAlpha(0);
						videoHolder.animate().alpha(1).setDuration(1000);
						
					}
				});
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		Analytics.sendScreenViewEvent("Onboarding");

		// A cancelled Timer cannot schedule again, so any previous timer is cancelled and a fresh
		// one is made, leaving at most one pending timeout.
		cancelTimeoutTimer();
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's own thread, so the logout flag is set there and
				// onLoggedOut is posted to the main thread.
				UserManager.setUserLoggedOut();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLoggedOut();
					}
				});
			}
		}, TIMEOUT);

		videoView.resume();

		subtitle2.animate().y(videoView.getY()).setDuration(2000).setStartDelay(2000);
		subtitle2.animate().translationY(0).setDuration(2000).setStartDelay(5000);

	}

	@Override
	protected void onPause() {
		super.onPause();

		cancelTimeoutTimer();
		
	}

	@Override
	protected void onStop() {
		super.onStop();

		videoView.release();
		if (timeoutTimer != null) timeoutTimer.cancel();
		
		// Clear to allow for new user to login
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.clearDefaultAccountAndReconnect();
		}
	}

	@Override
	protected void onResumeLoggedIn(User loggedInUser) {
		super.onResumeLoggedIn(loggedInUser);

		// Cancelled so that the pending timeout cannot mark this already logged-in user as logged
		// out.
		cancelTimeoutTimer();
		
		Util.postEvent(new Events.LoginEvent(loggedInUser));
	}
	
	private void cancelTimeoutTimer() {
		if (timeoutTimer != null) timeoutTimer.cancel();
	}

	/**
	 *	Called from super if logged out
	 */
	@Override
	protected void onLoggedOut() {

		cancelTimeoutTimer();

		// The visibility check stops the fade from replaying when onLoggedOut is reached again
		// while the buttons are already shown.
		if (bottomView.getVisibility() != View.VISIBLE) {
			
			// Fade in bottom buttons
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_from_bottom);
			bottomView.startAnimation(animation);
			bottomView.setVisibility(View.VISIBLE);
		}
		
	}


	/**
	 * Fades formHolder in before replacing its content; showSignup does the same replacement
	 * without the fade.
	 */
	private void showLogin() {
		Util.fadeIn(formHolder);

		isFormOpen = true;
		activeForm = new LoginFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, activeForm).commit();
	}

	private void showSignup() {
		isFormOpen = true;
		activeForm = new SignupFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, activeForm).commit();
	}

	@Override
	public void onBackPressed() {
		// While a form is shown, back closes the form instead of leaving the screen.
		if (isFormOpen) {
			closeForm();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void closeForm() {
		// Also called before Google and Facebook login, when no form may be open; activeForm stays
		// null until a form is first opened. The email button is shown and the video resumed in
		// either case.
		emailLoginButton.setVisibility(View.VISIBLE);
		isFormOpen = false;
		if (activeForm != null) {
			getSupportFragmentManager().beginTransaction().remove(activeForm).commit();
		}
		videoView.resume();
	}

	@OnClick(R.id.button_email_login)
	protected void emailLoginClicked() {
		// Playback stops while the form covers the screen, and closeForm later resumes it.
		stopPlayback();
		showLogin();
		emailLoginButton.setVisibility(View.INVISIBLE);
	}

	@OnClick(R.id.button_google_login)
	protected void googleClicked() {
		stopPlayback();
		// closeForm also resumes the video that stopPlayback has just stopped.
		closeForm();
		googleLogin();
	}

	@OnClick(R.id.button_facebook_login)
	protected void facebookClicked() {
		stopPlayback();
		closeForm();
		facebookLogin();
	}

	@OnClick(R.id.terms_button)
	protected void termsSelected() {

		// Show terms
		Analytics.sendScreenActionEvent("T&C");
		// Shows the terms page in a WebView inside a dialog whose OK button only dismisses it.
		WebView webView = new WebView(this);
		webView.loadUrl(DorviRaEngine.engine().termsUrl());
		new AlertDialog.Builder(this)
				.setView(webView)
				.setPositiveButton(android.R.string.ok, null)
				.show();

	}

	@Override
	public void googleLogin() {
		Analytics.sendScreenActionEvent("Google Login");

		// Check if Google Play Services is available
		int playServicesAvailableResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// When Play Services is present, the result handler is called directly as if a resolution
		// had succeeded, reusing the branch that builds the client.
		if (playServicesAvailableResult == ConnectionResult.SUCCESS) {
			onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
		} else {
			handleGoogleApiError(playServicesAvailableResult, null);
		}
	}

	public void handleGoogleApiError(int errorCode, ConnectionResult connectionResult) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

		// A resolvable error shows the Play Services dialog, whose outcome returns to
		// onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES. Any other error is reported and
		// shown as a sign-in error. connectionResult is null when this is called from googleLogin.
		if (googleApiAvailability.isUserResolvableError(errorCode)) {
			googleApiAvailability.showErrorDialogFragment(this, errorCode, REQUEST_GOOGLE_PLAY_SERVICES);
		} else {
			Analytics.sendError("Google Login", "ConnectionResult: "+ errorCode + (connectionResult !=null ? ", "+connectionResult.toString() : ""));
			Util.showInfo(getString(R.string.signin_error));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case (RC_SIGN_IN):
				// A cancelled resolution clears mShouldResolve, so if the reconnect below fails
				// again it won't open another resolution.
				if (resultCode != Activity.RESULT_OK) {
					mShouldResolve = false;
				}

				mIsResolving = false;
				mGoogleApiClient.connect();
				break;

			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode == Activity.RESULT_OK) {

					// A new client is built on each Google login and replaces any earlier one held
					// in mGoogleApiClient.
					mGoogleApiClient = new GoogleApiClient.Builder(this)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
								@Override
								public void onConnectionFailed(ConnectionResult connectionResult) {
									// Ignored unless a login asked for resolution and no
									// resolution is already running.
									if (!mIsResolving && mShouldResolve) {
										if (connectionResult.hasResolution()) {
											try {
												connectionResult.startResolutionForResult(SplashActivity.this, RC_SIGN_IN);
												mIsResolving = true;
											} catch (IntentSender.SendIntentException e) {
												// If the resolution can't be started, the client
												// simply tries to connect again.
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


					// Set before connect so that a failure on this first attempt can be resolved.
					mShouldResolve = true;
					mGoogleApiClient.connect();

					Util.showInfo(getString(R.string.logging_in));
				} else {
					Analytics.sendError("Google Login", "Request Play Services: "+resultCode);
					Util.showInfo(getString(R.string.signin_error));
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);

		}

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
	public void facebookLogin() {
		Analytics.sendScreenActionEvent("Facebook Login");
		// Login takes two steps: the Facebook manager yields a token, then onNext passes it to
		// UserManager. Only a failure in the second step posts a failed LoginEvent; a failure in
		// the first step only shows a message.
		ObservableHelper.call(DorviRaEngine.engine().facebookManager().login(), this)
				.subscribe(new Observer<String>() {
					@Override
					public void onCompleted() {}

					@Override
					public void onError(Throwable throwable) {
						throwable.printStackTrace();
						Util.showInfo("Login error");
						Analytics.sendError("Facebook Login", throwable.toString());
					}

					@Override
					public void onNext(String token) {
						Analytics.sendScreenActionEvent("Facebook Login Success");
						ObservableHelper.call(UserManager.loginWithFacebookDetails(token), SplashActivity.this)
								.subscribe(new Observer<User>() {
									@Override public void onCompleted() {}

									@Override public void onError(@NotNull Throwable throwable) {
										throwable.printStackTrace();
										Util.showInfo(getString(R.string.login_error) + throwable.toString());
										Analytics.sendError("Login", throwable.toString());
										Util.postEvent(new Events.LoginEvent(throwable));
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

	@Override
	public void onConnected(Bundle bundle) {
		// Once connected, later failures no longer trigger resolution; the token is then fetched
		// on a worker thread.
		mShouldResolve = false;
		new GetIdTokenTask().execute();
	}

	@Override
	public void onConnectionSuspended(int i) {
	}


	/**
	 * Fetching the token blocks, so it runs off the main thread. The progress dialog is shown
	 * before the work and dismissed by the login subscriber, or at once if no token was fetched.
	 */
	private class GetIdTokenTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog d;

		@Override
		protected String doInBackground(Void... params) {
			// Stays null if any step throws, and onPostExecute treats null as failure.
			String idToken = null;

			try {
				String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
				Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);

				String scopes = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
				idToken = GoogleAuthUtil.getToken(getApplicationContext(), account, scopes);

			} catch (Exception e) {
				Analytics.sendError("Google Login", "Error retrieving ID token."+e);
				Util.showInfo(getString(R.string.signin_error));
			}

			return idToken;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// An indeterminate dialog, made cancelable so that the user can dismiss it while
			// waiting.
			d = ProgressDialog.show(SplashActivity.this, null, getString(R.string.logging_in), true);
			d.setCancelable(true);
		}

		@Override
		protected void onPostExecute(String result) {

			// With a token, the dialog stays up until the login observable completes or errors;
			// without one it is dismissed at once.
			if (result != null) {

				Analytics.sendScreenActionEvent("Google Login Success");
				ObservableHelper.call(UserManager.loginWithGoogleDetails(result), SplashActivity.this)
						.subscribe(new Observer<User>() {
							@Override
							public void onCompleted() {
								d.dismiss();
							}

							@Override
							public void onError(Throwable e) {
								Analytics.sendError("Google Login", "loginWithGoogleDetails: "+e);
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

	private void stopPlayback() {
		videoView.stop();
	}
	
}
