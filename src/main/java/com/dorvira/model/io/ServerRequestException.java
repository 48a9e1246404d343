/*
 * Exception that turns a server response into a readable message chosen by status code. Success
 * codes, 500, 403 and 404 get fixed texts; any other code has its message parsed from the JSON
 * body. The result is returned by toString, while getMessage keeps the generic text passed to the
 * superclass.
 */
package com.dorvira.model.io;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* package */class ServerRequestException extends Exception {

    public ServerRequestException(ServerResponse responseObject) {
        super("Server request failed");
        mResponseCode = responseObject.mStatusCode;
        String errorString = responseObject.mResponseBody;
        switch (responseObject.mStatusCode) {
            case 200:
            // Success codes can still raise this exception; the message then quotes the body.
            case 201:
                errorString = String.format("Status is success but result is %s"
                        , responseObject.mResponseBody);
                break;
            case 500:
                errorString = responseObject.request() + " : Server error";
                break;
            case 403:
                errorString = responseObject.request() + " : Forbidden";
                break;
            case 404:
                errorString = responseObject.request() + " : Not found";
                break;
            default:
                try {
                    // The body is tried first as a JSON array and its first object is used; an
                    // empty array leaves the raw body as the message.
                    JSONArray errorsArray = new JSONArray(responseObject.mResponseBody);
                    if (errorsArray.length() > 0) {
                        errorString = errorsArray.getJSONObject(0).toString();
                    }
                } catch (JSONException e) {
                    try {
                        // Otherwise the body is parsed as an object and its keys are checked in
                        // the order errors, email, password, error; e.g. {"password":["is too
                        // short"]} yields Password is too short.
                        JSONObject errorObject = new JSONObject(responseObject.mResponseBody);
                        if (errorObject.has("errors")) {
                            errorString = errorObject.getString("errors");
                        } else if (errorObject.has("email")) {
                            errorString = errorObject.getJSONArray("email").getString(0);
                        } else if (errorObject.has("password")) {
                            errorString = "Password " + errorObject.getJSONArray("password").getString(0);
                        } else if (errorObject.has("error")) {
                            errorString = errorObject.getString("error");
                        } else
                            errorString = errorObject.toString();

                    } catch (JSONException e1) {
                        errorString = responseObject.mResponseBody;
                    }
                }
        }
        mError = errorString;
    }

    @Override
    public String toString() {
        return mError;
    }

    private final String mError;
    private final int mResponseCode;
}
