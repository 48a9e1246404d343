/*
 * Runs ServerRequestManager against the local Backend and checks how it builds requests and reads
 * replies. GET parameters and the api_key end up in the query string. JSON object bodies and plain
 * bodies come back as different ServerResponse types. Failures arrive as a ServerRequestException
 * whose text either names the request URL with its status or carries the message from a JSON error
 * body. The last test checks, on its own, how HTTPHeader splits a Cache-Control value.
 */
package com.dorvira.model.io;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.model.io.http.HTTPHeader;
import com.dorvira.model.io.http.HTTPHeaderElement;
import com.dorvira.model.io.http.RequestParams;
import com.dorvira.server.Backend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestManagerTest {
    private ServerRequestManager mManager;
    private String mApi;

    /**
     * One Backend serves the whole class, so accounts made in one test remain for the next; the
     * tests sign up names and emails that differ from one another.
     */
    @BeforeClass
    public static void startServer() {
        Backend.start();
    }

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    @Before
    public void setUp() {
        mManager = DorviRaEngine.engine().serverRequestManager();
        mApi = DorviRaEngine.engine().dorviRaAPIURL();
    }

    /**
     * Fails unless the request completes without error within 20 seconds, then returns the first
     * response; a completion with no value would fail at get(0).
     */
    private static ServerResponse success(Observable<ServerResponse> request) {
        TestSubscriber<ServerResponse> subscriber = new TestSubscriber<ServerResponse>();
        request.subscribe(subscriber);
        subscriber.awaitTerminalEvent(20, TimeUnit.SECONDS);
        subscriber.assertNoErrors();
        subscriber.assertCompleted();
        return subscriber.getOnNextEvents().get(0);
    }

    /** The text the app shows for a failed request. */
    private static String error(Observable<ServerResponse> request) {
        TestSubscriber<ServerResponse> subscriber = new TestSubscriber<ServerResponse>();
        request.subscribe(subscriber);
        subscriber.awaitTerminalEvent(20, TimeUnit.SECONDS);
        // A failed request must emit nothing before its error. The error's toString is the text
        // each test compares, for example "Invalid user token".
        subscriber.assertNoValues();
        Throwable error = subscriber.getOnErrorEvents().get(0);
        assertTrue(error instanceof ServerRequestException);
        return error.toString();
    }

    private static RequestParams signup(String name, String email, String password) {
        RequestParams params = new RequestParams();
        params.add("user[name]", name);
        params.add("user[email]", email);
        params.add("user[password]", password);
        return params;
    }

    @Test
    public void sendsKeyHeaderAndParametersAndReadsObjectBodies() throws Exception {
        // Creating a user replies with a JSON object whose users array holds the new record, so
        // the type is JSONOBJECT.
        ServerResponse created = success(mManager.executeAPIPost(mApi + "/users", signup("ana", "ana@example.com", "secret1")));
        assertEquals(ServerResponse.Type.JSONOBJECT, created.type());
        assertEquals("ana", created.jsonObject().getJSONArray("users").getJSONObject(0).getString("name"));

        ServerResponse found = success(mManager.executeAPIGet(mApi + "/users", new RequestParams("name", "ana")));
        assertEquals(created.jsonObject().getJSONArray("users").getJSONObject(0).getLong("id"),
                found.jsonObject().getJSONArray("users").getJSONObject(0).getLong("id"));
        // The URL that was sent ends with the query: the given name parameter first, then
        // api_key=dorvira-android.
        assertTrue(found.request().endsWith("?name=ana&api_key=dorvira-android"));
    }

    @Test
    public void plainBodiesAreStrings() {
        // The terms URL is derived from the media URL by replacing /media with /terms.
        ServerResponse terms = success(mManager.executeAPIGet(DorviRaEngine.engine().dorviRaMediaURL().replace("/media", "/terms")));
        assertEquals(ServerResponse.Type.STRING, terms.type());
        assertTrue(terms.body().contains("Terms and conditions"));
    }

    @Test
    public void statusErrorsNameTheRequest() {
        String url = mApi + "/users/424242";
        // A status error without a JSON message reads as the full URL (api_key included), then " :
        // ", then the status text; here that is Not found for an id that does not exist.
        assertEquals(url + "?api_key=dorvira-android : Not found", error(mManager.executeAPIGet(url)));

        RequestParams other = new RequestParams("user_token", "not-a-session");
        // A token that matches no session gives the server's message alone, with no URL.
        assertEquals("Invalid user token", error(mManager.executeAPIPut(mApi + "/users/1", other)));

        success(mManager.executeAPIPost(mApi + "/users", signup("ben", "ben@example.com", "secret1")));
        RequestParams login = new RequestParams();
        login.add("session[email]", "ben@example.com");
        login.add("session[password]", "secret1");
        // The token is cut from the raw body with a regex instead of being parsed as JSON. Without
        // a DOTALL flag, . does not cross newlines, so this only extracts the token from a
        // one-line body.
        String token = success(mManager.executeAPIPost(mApi + "/sessions", login)).body()
                .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        assertTrue(error(mManager.executeAPIPut(mApi + "/users/1", new RequestParams("user_token", token))).endsWith(" : Forbidden"));

        // A non-numeric id gets a Server error status, again in the URL form with api_key
        // appended.
        assertTrue(error(mManager.executeAPIGet(mApi + "/users/abc")).endsWith("/users/abc?api_key=dorvira-android : Server error"));
    }

    @Test
    public void jsonErrorBodiesGiveTheirMessage() {
        success(mManager.executeAPIPost(mApi + "/users", signup("cleo", "cleo@example.com", "secret1")));
        // Messages come from the JSON error body as sent. The duplicate email yields one without a
        // field name; the short password and the duplicate name yield ones that start with it.
        assertEquals("has already been taken",
                error(mManager.executeAPIPost(mApi + "/users", signup("cleo2", "cleo@example.com", "secret1"))));
        assertEquals("Password is too short (minimum is 5 characters)",
                error(mManager.executeAPIPost(mApi + "/users", signup("dina", "dina@example.com", "abc"))));
        assertEquals("Name has already been taken",
                error(mManager.executeAPIPost(mApi + "/users", signup("cleo", "other@example.com", "secret1"))));
        RequestParams login = new RequestParams();
        login.add("session[email]", "cleo@example.com");
        login.add("session[password]", "wrong");
        assertEquals("Invalid email or password", error(mManager.executeAPIPost(mApi + "/sessions", login)));
    }

    @Test
    public void cacheControlSplitsIntoElements() {
        // The value splits on commas, and each element splits on =. The space after the comma
        // stays in the second name, and an element without = has a null value.
        HTTPHeaderElement[] elements = new HTTPHeader("Cache-Control", "max-age=60, must-revalidate").getElements();
        assertEquals(2, elements.length);
        assertEquals("max-age", elements[0].getName());
        assertEquals("60", elements[0].getValue());
        assertEquals(" must-revalidate", elements[1].getName());
        assertNull(elements[1].getValue());
        // A null header value gives zero elements rather than an error.
        assertEquals(0, new HTTPHeader("Cache-Control", null).getElements().length);
    }
}
