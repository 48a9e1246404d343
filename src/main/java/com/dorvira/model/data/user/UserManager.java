/*
 * Keeps the one logged-in user in static state and drives each way of starting or ending a
 * session. Every login path (email and password, signup, Facebook token, Google token) posts to
 * the API, turns the response into Users with User.JSONToUsers, and calls setUserLoggedIn for each
 * emitted user. setUserLoggedIn stores the user, persists it with the password, informs Analytics
 * and updates the GCM device registration. Because this work runs in doOnNext, nothing changes
 * until a caller subscribes. automaticLogIn rebuilds a user from the saved login preferences
 * without waiting for the server, and setUserLoggedOut clears both the static state and those
 * preferences.
 */
package com.dorvira.model.data.user;

import android.content.SharedPreferences;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.gcm.GCMClient;
import com.dorvira.model.data.DorviRaDataManager;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.io.ServerResponse;
import com.dorvira.model.io.http.RequestParams;

import java.util.Locale;

import javax.security.auth.login.LoginException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class UserManager extends DorviRaDataManager {

	@Nullable
	private static User mLoggedInUser = null;

	private static boolean mLoggedInWithFacebook = false;

	// this function is not side-effect-free at all
	public static Observable<User> login(final String email, final String password) {
		String url = DorviRaEngine.engine().dorviRaAPIURL() + "/sessions";
		RequestParams params = new RequestParams(
            "session[email]", email,
            "session[password]", password
        );
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(url, params)
                .flatMap(new User.JSONToUsers())
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // The user is stored before its details are fetched, so loggedInUser()
                        // already returns it while that request is pending. Errors from
                        // fetchDetails go to the engine's error catcher and do not fail the login.
                        setUserLoggedIn(user, password, false);
                        user.fetchDetails().subscribe(DorviRaEngine.errorCatcher());
                    }
                });
	}

	public static Observable<User> signup(final String username, final String email, final String password, String pictureLocation) {
		String url = DorviRaEngine.engine().dorviRaAPIURL() + "/users";
		RequestParams params = new RequestParams(
            "user[name]", username,
            "user[email]", email,
            "user[password]", password,
            "country_code", Locale.getDefault().getCountry()
        );
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(url, params)
                .flatMap(new User.JSONToUsers())
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // The extra true marks the user as new when Analytics.setUser is called.
                        setUserLoggedIn(user, password, false, true);
                        user.fetchDetails().subscribe(DorviRaEngine.errorCatcher());
                    }
                });
    }

	public static Observable<User> loginWithFacebookDetails(String facebookToken) {
		String url = DorviRaEngine.engine().dorviRaAPIURL() + "/sessions";
		RequestParams params = new RequestParams(
            "session[facebook_token]", facebookToken
        );
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(url, params)
                .flatMap(new User.JSONToUsers())
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // Social logins have no password, so an empty string is persisted in its
                        // place.
                        setUserLoggedIn(user, "", true);
                    }
                });
	}

    public static Observable<User> loginWithGoogleDetails(String googleToken) {
        String url = DorviRaEngine.engine().dorviRaAPIURL() + "/sessions";
        RequestParams params = new RequestParams(
                "session[google_token]", googleToken
        );
        return DorviRaEngine.engine().serverRequestManager().executeAPIPost(url, params)
                .flatMap(new User.JSONToUsers())
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // Passes true just as the Facebook path does, so
                        // isUserLoggedInWithFacebook also reports true after a Google login.
                        setUserLoggedIn(user, "", true);
                    }
                });
    }

	/**
	 * Logs on the user stored in the login preferences from a previous session.
	 */
	public static Observable<User> automaticLogIn() {

		Observable<User> result;

        SharedPreferences settings = DorviRaEngine.engine().loginPreferences();
		// Without a preferences store, the returned Observable fails with LoginException instead
		// of the method throwing.
		if (settings == null) {
			result = Observable.error(new LoginException("Automatic login failed"));
		}
		else {
			// A missing user_id becomes 0, while a non-numeric stored value makes parseLong throw
			// NumberFormatException out of this method.
			long userId = Long.parseLong(settings.getString("user_id", "0"));
			UserBean user = new UserBean(userId);
			user.mEmail = settings.getString("email", null);
			user.mName = settings.getString("username", null);
			user.mToken = settings.getString("token", null);
			// The stored password is only its hash, which is kept as it is.
			setUserLoggedIn(new User(user), null, false);
			// complete() fills in the remaining fields in the background. The caller receives the
			// user right away, when only the id, email, name and token from preferences are known.
			mLoggedInUser.complete().subscribe(DorviRaEngine.errorCatcher());
			result = Observable.just(mLoggedInUser);
		}
		return result;

	}

	@NotNull
	public static Observable<String> passwordReset(String passwordEmail) {

		Observable<String> result;
		// A null email yields an error Observable, whereas an empty string is still posted.
		if (passwordEmail == null)
			result = Observable.error(new Exception("Email cannot be null"));
		else {
			String url = DorviRaEngine.engine().dorviRaAPIURL() + "/password_resets";
			RequestParams params = new RequestParams("password_reset[email]", passwordEmail);
            result = DorviRaEngine.engine().serverRequestManager()
                    .executeAPIPost(url, params)
                    .map(new Func1<ServerResponse, String>() {
                        @Override
                        public String call(ServerResponse response) {
                            // The raw response body is passed through without parsing.
                            return response.body();
                        }
                    });
		}
		return result;
	}

    @NotNull
	public static User loggedInUser() throws BadLoginException {
		if (mLoggedInUser == null)
			throw new BadLoginException("No user logged in");
		return mLoggedInUser;
	}

    // use this when the user object itself isn't needed
	public static boolean isUserLoggedIn() {
		return mLoggedInUser != null;
	}

	public static boolean isLoggedInUser(long userId) {
		// False whenever nobody is logged in.
		return mLoggedInUser != null && mLoggedInUser.id() == userId;
	}

	public static boolean isUserLoggedInWithFacebook() {
		// Checks for a user first, so a leftover flag never counts by itself.
		return isUserLoggedIn() && mLoggedInWithFacebook;
	}

	public static boolean canLoginAutomatically() {
		SharedPreferences settings = DorviRaEngine.engine().loginPreferences();
		// All three keys that automaticLogIn relies on must be present; username is not required,
		// so it may be read back as null.
		return settings != null &&
				settings.getString("user_id", null) != null &&
				settings.getString("email", null) != null &&
				settings.getString("token", null) != null;
	}

	public static void setUserLoggedOut() {
		// The in-memory state is cleared first. Then every key in the login preferences is
		// removed, and since commit writes synchronously, canLoginAutomatically returns false once
		// this method returns.
		mLoggedInUser = null;
		mLoggedInWithFacebook = false;
		SharedPreferences settings = DorviRaEngine.engine().loginPreferences();
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			edit.clear();
			edit.commit();
		}
		Analytics.reset();
	}

	static void updateLoggedInUser(User user, String password) {
		// Treats the user as an existing account, not a new one.
		updateLoggedInUser(user, password, false);
	}

	static void updateLoggedInUser(User user, String password, boolean isNewUser) {
		// The static user is replaced before it is persisted and before Analytics is told about
		// it.
		mLoggedInUser = user;
		user.persist(password);
        String gcmSenderId = DorviRaEngine.engine().gCMSenderId();
        Analytics.setUser(user.id(), user.name(), user.email(), isNewUser, gcmSenderId);
	}

	private static void setUserLoggedIn(User user, String password, boolean isFacebookLogin) {
		// Overload for existing accounts; only signup passes isNewUser as true.
		setUserLoggedIn(user, password, isFacebookLogin, false);
	}

    // this function is not side-effect-free at all
    private static void setUserLoggedIn(User user, String password, boolean isFacebookLogin, boolean isNewUser) {
        updateLoggedInUser(user, password, isNewUser);
        // Every login resets this flag, so an email login after a Facebook one clears it.
        mLoggedInWithFacebook = isFacebookLogin;
        // Device registration runs in the background; its errors only reach the engine's error
        // catcher and do not undo the login.
        GCMClient.updateDeviceForUser(user).subscribe(DorviRaEngine.errorCatcher());
    }

}
