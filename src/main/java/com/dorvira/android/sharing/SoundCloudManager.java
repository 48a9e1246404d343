/*
 * Links a SoundCloud account and lists its uploads over the SoundCloud HTTP API, keeping the
 * resulting token and username in the app preferences. The flow is: open the URL from
 * getSoundCloudConnectUrl, receive an authorization code at the app's callback, and pass it to
 * getToken. getToken exchanges the code for an access token, then getUsername fetches the profile,
 * and setLoggedInUser stores both values and sends the token to the server. isAuthenticated,
 * userName and getUserTracks read the stored values, and logout removes them. The network work
 * runs on the RxJava io scheduler.
 */
package com.dorvira.android.sharing;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;
import com.dorvira.model.io.http.HTTPClient;
import com.dorvira.model.io.http.HTTPRequest;
import com.dorvira.model.io.http.HTTPResponse;
import com.dorvira.model.io.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class SoundCloudManager {

    /**
     * Preference keys; the token and the username are written together in setLoggedInUser and
     * removed together in logout.
     */
    static String SOUNDCLOUD_OAUTH_TOKEN = "soundcloud_nonexpiring_token";
    static String SOUNDCLOUD_USERNAME = "soundcloud_username";

    /**
     * Clears only the local copies; the token already sent to the server is left as it is.
     */
    public static void logout(){
        SharedPreferences.Editor editor = DorviRaEngine.engine().appPreferences().edit();
        editor.remove(SOUNDCLOUD_OAUTH_TOKEN);
        editor.remove(SOUNDCLOUD_USERNAME);
        editor.commit();
    }

    /**
     * Stores the details of the current logged-in user
     *
     * @param nonExpiringToken the non-expiring token of the user to be stored
     * @param userName the username of the user associated with the given token
     */
    public static void setLoggedInUser(String nonExpiringToken, String userName){

        SharedPreferences.Editor editor = DorviRaEngine.engine().appPreferences().edit();
        editor.putString(SOUNDCLOUD_OAUTH_TOKEN, nonExpiringToken);
        editor.putString(SOUNDCLOUD_USERNAME, userName);
        // commit writes synchronously, so isAuthenticated sees the new token before the server
        // update below starts.
        editor.commit();

        // Save it to the server
        try {
            // Sends the token as the fifth token slot and an empty string as the sixth; a failed
            // lookup of the logged-in user is only printed.
            UserManager.loggedInUser().updateTokens(null, null, null, null, nonExpiringToken, "").subscribe(DorviRaEngine.errorCatcher());
        } catch (BadLoginException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether a soundcloud user is currently logged in
     *
     * @return true if there is a user logged in, false if not
     */
    public static boolean isAuthenticated(){
        // The stored default is an empty string, so a missing token and an empty one both count as
        // not authenticated.
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * Gets the SoundCloud OAuth token of the logged-in user
     */
    private static String getAccessToken(){
        return DorviRaEngine.engine().appPreferences().getString(SOUNDCLOUD_OAUTH_TOKEN, "");
    }

    /**
     * Fetches a list of the current logged-in user's upload tracks
     *
     * @return a list of all of the current logged-in user's upload tracks
     */
    public static Observable<List<SoundCloudTrack>> getUserTracks(){
        // Runs the request on subscription on the io scheduler, then emits one list and completes.
        // A response that isn't a JSON array, or a track missing a required field, stops parsing
        // with the stack trace printed, and the tracks read so far are still emitted. Only
        // failures while building or executing the request reach onError.
        return Observable.create(new Observable.OnSubscribe<List<SoundCloudTrack>>() {
            @Override
            public void call(Subscriber<? super List<SoundCloudTrack>> subscriber) {
                try{
                    String accessToken = getAccessToken();
                    // The stored token goes in the query string as oauth_token; with no linked
                    // user, the empty default is sent as is.
                    RequestParams params = new RequestParams("oauth_token", accessToken);
                    String url = "https://api.soundcloud.com/me/tracks?" + params.format();

                    HTTPClient httpclient = new HTTPClient();
                    HTTPRequest httpget = new HTTPRequest(HTTPRequest.Type.GET, url);

                    // The status code isn't checked here; any response body goes through the same
                    // parsing below.
                    HTTPResponse response = httpclient.execute(httpget);

                    // Create the result set
                    List<SoundCloudTrack> user_tracks = new ArrayList<SoundCloudTrack>();

                    // Process response
                    try
                    {
                        JSONArray jsonArray = new JSONArray(response.getEntityString());

                        for (int i =0; i < jsonArray.length(); i++)
                        {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            // getInt and getString throw JSONException when a field is missing,
                            // which ends the loop through the catch below.
                            int trackId = obj.getInt("id");
                            String trackTitle = obj.getString("title");
                            String originalFormat = obj.getString("original_format");
                            String artworkUrl = obj.getString("artwork_url");

                            // Check if the file is still being processed
                            boolean isProcessed = obj.getString("state").equals("finished");

                            // Check if downloading is allowed
                            boolean downloadEnabled = !obj.isNull("download_url") && !TextUtils.isEmpty(obj.getString("download_url"));

                            // If the track doesn't have artwork, we use the user's avatar as artwork
                            if (TextUtils.isEmpty(artworkUrl) ||
                                    (artworkUrl.equals("null") && obj.has("user") && obj.getJSONObject("user").has("avatar_url"))){
                                // Falls back to the uploader's avatar when artwork_url is empty,
                                // or when it is JSON null (read by getString as the text null) and
                                // the user object has avatar_url. For example, {"artwork_url":
                                // null, "user": {"avatar_url": "a.jpg"}} gives a.jpg.
                                artworkUrl = obj.getJSONObject("user").getString("avatar_url");
                            }

                            // The last argument is the download flag worked out above, which the
                            // track exposes through isAvailable; trackUrl is never set here.
                            SoundCloudTrack sc_track = new SoundCloudTrack(trackId, trackTitle, artworkUrl,
                                    originalFormat, isProcessed, downloadEnabled);
                            user_tracks.add(sc_track);
                        }
                    }catch(JSONException err){
                        err.printStackTrace();
                    }

                    // Signal that we completed the task
                    subscriber.onNext(user_tracks);
                    subscriber.onCompleted();
                    Log.d("HTTP", "HTTP: OK");

                }catch(Exception e){
                    Log.e("HTTP", "Error in http connection "+e.toString());
                    // Only request-side failures arrive here, because JSON errors are caught
                    // inside the parsing block.
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Get the username of the currently logged in user
     *
     * @return the username of the currently logged in user or an empty string if there is no one logged in
     */
    public static String userName(){
        return DorviRaEngine.engine().appPreferences().getString(SOUNDCLOUD_USERNAME, "");
    }

    public static String getSoundCloudConnectUrl(){
        // First we need to authenticate with SoundCloud
        final RequestParams params = new RequestParams(
                "client_id", DorviRaEngine.engine().getSoundCloudId(),
                "redirect_uri", DorviRaEngine.engine().getSoundCloudScheme() + "://" + DorviRaEngine.engine().getSoundCloudCallback(),
                "scope", "non-expiring",
                "response_type", "code");
        return "https://soundcloud.com/connect?" + params.format();
    }

    /**
     * Exchanges the authorization code by POSTing a form to the token endpoint, then chains into
     * getUsername, which stores the token and the username. Emits true once when the username
     * arrives and completes after it. An IO failure, a bad status or a JSON error in either step
     * goes to onError.
     */
    public static Observable<Boolean> getToken(final String code){
        final RequestParams params = new RequestParams(
                "client_id", DorviRaEngine.engine().getSoundCloudId(),
                "client_secret", DorviRaEngine.engine().getSoundCloudSecret(),
                "redirect_uri", DorviRaEngine.engine().getSoundCloudScheme() + "://" + DorviRaEngine.engine().getSoundCloudCallback(),
                "grant_type", "authorization_code",
                "code", code);
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                HTTPRequest request = new HTTPRequest(HTTPRequest.Type.POST, "https://api.soundcloud.com/oauth2/token");
                request.setBodyParams(params);
                HTTPClient httpClient = new HTTPClient();

                HTTPResponse response = null;
                try {
                    response = httpClient.execute(request);
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(new Throwable("Error fetching user name: "+ e.getMessage()));
                    // Returning here keeps the null response below from being read.
                    return;
                }

                // A status other than 200 ends the exchange with an error for a subscriber that is
                // still subscribed.
                if (response.getStatusCode() != 200 && !subscriber.isUnsubscribed())
                {
                    subscriber.onError(new Throwable("Error fetching user name: "+ response));
                    return;
                }

                String access_token = "";
                try {
                    JSONObject object = new JSONObject(response.getEntityString());
                    // getString throws JSONException when the body has no access_token field,
                    // which reaches onError through the catch below.
                    access_token = object.getString("access_token");

                    // getUsername runs on its own io thread. Its completion completes this
                    // observable, so the caller's completion waits until the username has been
                    // stored.
                    SoundCloudManager.getUsername(access_token).subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onError(new Throwable("Error fetching user name: "+ e.getMessage()));
                        }

                        @Override
                        public void onNext(String s) {
                            // The username itself isn't passed on; the caller learns only of
                            // success and can read the name later with userName.
                            subscriber.onNext(true);
                        }
                    });
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

            }
        }).subscribeOn(Schedulers.io());
    }

    // Gets the user name corresponding to the given token
    private static Observable<String> getUsername(final String accessToken){
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try{
                    RequestParams params = new RequestParams("oauth_token", accessToken);
                    String url = "https://api.soundcloud.com/me?" + params.format();

                    HTTPClient httpclient = new HTTPClient();
                    HTTPRequest httpget = new HTTPRequest(HTTPRequest.Type.GET, url);

                    HTTPResponse response = httpclient.execute(httpget);
                    JSONObject responseJson = new JSONObject(response.getEntityString());
                    String userName = responseJson.getString("username");

                    // Sent before the credentials are saved, once the profile has parsed.
                    Analytics.sendScreenActionEvent("SoundCloud Connect Success");

                    // Save the current logged in user
                    SoundCloudManager.setLoggedInUser(accessToken, userName);

                    // Signal that we completed the task
                    subscriber.onNext(userName);
                    subscriber.onCompleted();

                }catch(JSONException | IOException e){
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * One uploaded track as built by getUserTracks; processed comes from the track's state and
     * available from whether it has a download URL.
     */
    public static class SoundCloudTrack {

        public long id;
        public String title;
        private String trackUrl;
        public String imgUrl;
        private String format;
        private boolean processed;
        private boolean available;

        /**
         * The last argument is the download-allowed flag, returned later by isAvailable.
         */
        public SoundCloudTrack(long id, String title, String imgUrl, String format, boolean processed, boolean avaliable){
            this.id = id;
            this.title = title;
            this.imgUrl = imgUrl;
            this.format = format;
            this.processed = processed;
            this.available = avaliable;
        }

        public boolean isSupportedFormat(){
            // Compared ignoring case, so MP3 and Wav both pass; format holds the track's
            // original_format value.
            return format.equalsIgnoreCase("mp3") || format.equalsIgnoreCase("wav");
        }

        public boolean isProcessed(){
            return processed;
        }

        public boolean isAvailable(){
            return available;
        }
    }
}
