/*
 * Builds HTTP requests for the DorviRa API and turns each reply into a ServerResponse delivered
 * through an RxJava Observable. Each public executeAPI method first checks connectivity. It then
 * adds the API key and its parameters to the URL, sets the Accept and user-agent headers, and
 * hands the request to executeRequest. executeRequest runs on the io scheduler once subscribed. It
 * copies cookie, cache and pagination headers into the response, emits only 200 and 201 replies,
 * and reports every other status as a ServerRequestException. The last session cookie seen is kept
 * in a static field that all instances share.
 */
package com.dorvira.model.io;

import android.os.Build;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.android.io.NetworkConnectivityListener;
import com.dorvira.model.io.http.HTTPClient;
import com.dorvira.model.io.http.HTTPHeader;
import com.dorvira.model.io.http.HTTPHeaderElement;
import com.dorvira.model.io.http.HTTPRequest;
import com.dorvira.model.io.http.HTTPResponse;
import com.dorvira.model.io.http.RequestParams;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ServerRequestManager {
    private static final String ACCEPT_HEADER_V1 = "application/vnd.dorvira-v1+json";
    private static final String ACCEPT_HEADER_V2 = "application/vnd.dorvira-v2+json";
    private static final String ACCEPT_HEADER_V3 = "application/vnd.dorvira-v3+json";
    public final static int API_VERSION_1 = 1;
    public final static int API_VERSION_2 = 2;
    public final static int API_VERSION_3 = 3;
    /**
     * Built once when the class is initialised, so DorviRaEngine.engine() must already return the
     * engine at that point. The value reads appName appVersion, then a comma, then appSubname and
     * the Android release string.
     */
    private static final String USER_AGENT_HEADER = DorviRaEngine.engine().appName() + " " +
                                                    DorviRaEngine.engine().appVersion() + ", " +
                                                    DorviRaEngine.engine().appSubname() + " " +
                                                    Build.VERSION.RELEASE;
    /**
     * Static, so every ServerRequestManager shares it, and whichever response last carried a
     * Set-Cookie header overwrites it.
     */
    @NotNull
    private static String sessionCookie = null;

    private final int INVALID_RESPONSE = 1000;

    @NotNull
    private Observable<ServerResponse> executeRequest(@NotNull final HTTPRequest request) {
        // Observable.create is lazy: nothing is sent until something subscribes, and each new
        // subscription sends the request again with a fresh HTTPClient on an io scheduler thread.
        Observable<ServerResponse> result = Observable.create(new Observable.OnSubscribe<ServerResponse>() {
            @Override
            public void call(@NotNull Subscriber<? super ServerResponse> subscriber) {
                ServerResponse responseObject;
                HTTPClient httpClient = new HTTPClient();

                logDebug("Request : " + request.getURI());

                HTTPResponse response;

                try {
                    response = httpClient.execute(request);
                }
                catch (SSLException exception) {
                    // Retry once after an SSL failure.
                    exception.printStackTrace();
                    // There is a single retry with the same request. If it fails too, onError gets
                    // the original SSL exception, not the retry's.
                    try {
                        response = httpClient.execute(request);
                    }
                    catch (IOException exception1) {
                        // Failed
                        exception1.printStackTrace();
                        // Every terminal call is guarded by isUnsubscribed, so a subscriber that
                        // has already left gets no events.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(exception);
                        }
                        return;
                    }
                }
                catch (IOException exception) {
                    // Failed
                    exception.printStackTrace();
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(exception);
                    }
                    return;
                }

                try {
                    // Reading the entity can itself fail with IOException, which ends the stream
                    // before any header is parsed.
                    responseObject = new ServerResponse(request.getURI().toString(),
                                                        response.getStatusCode(),
                                                        response.getEntityString());
                }
                catch (IOException exception) {
                    exception.printStackTrace();

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(exception);
                    }
                    return;
                }

                // Read the session cookie, cache and pagination information from the headers.
                HTTPHeader[] headers = response.getAllHeaders();
                // Headers are read in order, so when several Set-Cookie or pagination headers
                // arrive, the last one wins.
                for (HTTPHeader header : headers) {
                    if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                        sessionCookie = header.getValue();
                        // Only the name=value pair before the first semicolon is kept: "sid=abc;
                        // Path=/" becomes "sid=abc". A value with no semicolon is kept whole.
                        int separator = sessionCookie.indexOf(";");
                        if (separator >= 0) {
                            sessionCookie = sessionCookie.substring(0, separator);
                        }
                    }

                    if (header.getName().equalsIgnoreCase("Cache-Control")) {
                        HTTPHeaderElement[] elements = header.getElements();
                        for (HTTPHeaderElement element : elements) {
                            String string = element.getName().trim();
                            // For "max-age=300", mMaxAge becomes 300 seconds. A value that
                            // Long.parseLong rejects sets it to 0.
                            if (string.equalsIgnoreCase("max-age")) {
                                string = element.getValue();
                                try {
                                    responseObject.mMaxAge = Long.parseLong(string);
                                }
                                catch (NumberFormatException error) {
                                    // IGNORE AND DEFAULT TO 0.
                                    responseObject.mMaxAge = 0;
                                }
                            }

                            else if (string.equalsIgnoreCase("must-revalidate")) {
                                string = element.getValue();
                                try {
                                    // A bare must-revalidate directive has a null or empty value
                                    // and counts as true. Otherwise only a value that
                                    // Boolean.parseBoolean reads as true, ignoring case, sets it.
                                    responseObject.mMustRevalidate = (string == null) || string.isEmpty() || Boolean.parseBoolean(string);
                                }
                                catch (NumberFormatException error) {
                                    // IGNORE AND DEFAULT TO FALSE.
                                    responseObject.mMustRevalidate = false;
                                }
                            }
                        }
                    }

                    if (header.getName().equalsIgnoreCase("pagination")) {
                        try {
                            // The header value is a JSON object. For example,
                            // {"total":"45","total_pages":"3","current_page":"1"} gives 45
                            // objects, 3 pages and page 1. On a JSONException, any fields already
                            // set keep their values and the rest stay 0.
                            JSONObject jsonObject = new JSONObject(header.getValue());
                            responseObject.mTotalObjects = Integer.parseInt(jsonObject.getString("total"));
                            responseObject.mTotalPages = Integer.parseInt(jsonObject.getString("total_pages"));
                            responseObject.mThisPage = Integer.parseInt(jsonObject.getString("current_page"));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Logs only the status code; the body is not logged.
                logDebug("Response : " + responseObject.mStatusCode);

                // Only 200 and 201 count as success. Any other status, including other 2xx codes
                // and redirects, goes to onError wrapped with the full response, so callers can
                // still read its status and body.
                switch (responseObject.mStatusCode) {
                    case 200:
                    case 201:
                        // An empty body or the literal text "null" is emitted as a STRING response
                        // without any attempt to parse it.
                        if (responseObject.mResponseBody.equals("") || (responseObject.mResponseBody == null) || responseObject.mResponseBody.equals("null")) {
                            responseObject.mType = ServerResponse.Type.STRING;
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(responseObject);
                                subscriber.onCompleted();
                            }
                        }
                        else {
                            // The type is found by trial parsing: object first, then array, and
                            // anything else stays STRING. The parsed values are thrown away;
                            // jsonObject() or jsonArray() on ServerResponse parse the body again
                            // later.
                            try {
                                new JSONObject(responseObject.mResponseBody);
                                responseObject.mType = ServerResponse.Type.JSONOBJECT;

                            }
                            catch (JSONException e) {
                                // Not a JSONObject, might be an array.
                                try {
                                    new JSONArray(responseObject.mResponseBody);
                                    responseObject.mType = ServerResponse.Type.JSONARRAY;

                                }
                                catch (JSONException f) {
                                    // Not JSON, must be a presented String.
                                    responseObject.mType = ServerResponse.Type.STRING;
                                }
                            }
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(responseObject);
                                subscriber.onCompleted();
                            }
                        }
                        break;

                    default:
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new ServerRequestException(responseObject));
                        }
                }
            }
        }).subscribeOn(Schedulers.io());

        return result;
    }

    @NotNull
    public Observable<ServerResponse> executeAPIGet(@NotNull String apiEndpoint) {
        // Same as passing null parameters; the URL still carries api_key.
        return executeAPIGet(apiEndpoint, null);
    }

    @NotNull
    public Observable<ServerResponse> executeAPIGet(@NotNull String apiEndpoint, RequestParams parameters) {
        Observable<ServerResponse> result;
        // Connectivity is checked when the Observable is built, not when it is subscribed. An
        // offline call returns an Observable that errors at once with the engine's no-connectivity
        // text.
        if (!NetworkConnectivityListener.connectivityListener().hasConnection()) {
            result = Observable.error(noConnectivityException());
        } else {
            String finalUrl = appendValues(apiEndpoint, parameters);
            HTTPRequest httpGet = new HTTPRequest(HTTPRequest.Type.GET, finalUrl);
            setDefaultHeaders(httpGet);
            result = executeRequest(httpGet);
        }
        return result;
    }

    @NotNull
    public Observable<ServerResponse> executeAPIPut(@NotNull String apiEndpoint, RequestParams putParameters) {
        Observable<ServerResponse> result;
        if (!NetworkConnectivityListener.connectivityListener().hasConnection()) {
            result = Observable.error(noConnectivityException());
        } else {
            // PUT parameters go into the query string, as with GET, not into a request body.
            String finalUrl = appendValues(apiEndpoint, putParameters);
            HTTPRequest httpPut = new HTTPRequest(HTTPRequest.Type.PUT, finalUrl);
            setDefaultHeaders(httpPut);
            result = executeRequest(httpPut);
        }
        return result;
    }

    @NotNull
    public Observable<ServerResponse> executeAPIPost(@NotNull String apiEndpoint, RequestParams postParameters) {
        // The parameters become URL parameters, not body fields, and no file is sent.
        return executeAPIPost(apiEndpoint, postParameters, null, null, null);
    }

    @NotNull
    public Observable<ServerResponse> executeAPIPost(@NotNull String apiEndpoint, RequestParams urlParams, RequestParams postParams, String fileParameterName, String filename) {
        Observable<ServerResponse> result;
        if (!NetworkConnectivityListener.connectivityListener().hasConnection()) {
            result = Observable.error(noConnectivityException());
        } else {
            String finalUrl = appendValues(apiEndpoint, urlParams);
            HTTPRequest httpPost = new HTTPRequest(HTTPRequest.Type.POST, finalUrl);
            // Body fields and the file are both optional. The file is attached under
            // fileParameterName only when filename is non-null.
            if (postParams != null) {
                httpPost.setBodyParams(postParams);
            }
            if (filename != null) {
                httpPost.addFileParam(fileParameterName, filename);
            }
            setDefaultHeaders(httpPost);
            result = executeRequest(httpPost);
        }
        return result;
    }

    @NotNull
    public Observable<ServerResponse> executeAPIDelete(@NotNull String apiEndpoint, RequestParams postParameters) {
        Observable<ServerResponse> result;
        if (!NetworkConnectivityListener.connectivityListener().hasConnection()) {
            result = Observable.error(noConnectivityException());
        } else {
            // As with PUT, the parameters go into the query string.
            String finalUrl = appendValues(apiEndpoint, postParameters);
            HTTPRequest httpdelete = new HTTPRequest(HTTPRequest.Type.DELETE, finalUrl);
            setDefaultHeaders(httpdelete);
            result = executeRequest(httpdelete);
        }
        return result;
    }

    @NotNull
    private String appendValues(@NotNull String apiEndpoint, RequestParams values) {
        // appendAPIKey adds to the caller's RequestParams object itself, so the caller's object is
        // changed. The query is always present, because api_key is added even when values is null.
        values = appendAPIKey(values);
        return apiEndpoint + "?" + values.format();
    }

    private RequestParams appendAPIKey(RequestParams values) {
        if (values == null) {
            values = new RequestParams();
        }
        // The key is read from the engine on every call.
        values.add("api_key", DorviRaEngine.engine().dorviRaAPIKey());
        return values;
    }

    @NotNull
    private IOException noConnectivityException() {
        return new IOException(DorviRaEngine.engine().noConnectivityText());

    }
    private void setDefaultHeaders(@NotNull HTTPRequest request) {
        request.addHeader("Accept", acceptHeader());
        request.addHeader("user-agent", USER_AGENT_HEADER);
    }

    /**
     * The vendor media type is chosen from the engine's API version on every request, so a version
     * change takes effect with the next request. Any version other than 1, 2 or 3 yields null.
     */
    private String acceptHeader() {
        String result;
        switch (DorviRaEngine.engine().dorviRaAPIVersion()) {
            case API_VERSION_1:
                result = ACCEPT_HEADER_V1;
                break;
            case API_VERSION_2:
                result = ACCEPT_HEADER_V2;
                break;
            case API_VERSION_3:
                result = ACCEPT_HEADER_V3;
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Debug output goes out at info level under the LOG_IO tag, while logError and logWarn add a
     * class-name prefix.
     */
    protected void logDebug(@NotNull String message) {
        DorviRaLog.i(DorviRaEngine.LOG_IO, message);
    }

    public void logError(@NotNull String message) {
        DorviRaLog.e(DorviRaEngine.LOG_IO, "ServerRequestManager error: " + message);
    }

    protected void logWarn(@NotNull String message) {
        DorviRaLog.w(DorviRaEngine.LOG_IO, "ServerRequestManager warning: " + message);
    }
}
