/*
 * Holds one HTTP reply: the request URL, status code, body, detected body type, and cache and
 * pagination values. ServerRequestManager fills these in directly through package-private fields.
 * The JSON accessors parse the body again on every call and throw JSONException when it has
 * another shape.
 */
package com.dorvira.model.io;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
    public static enum Type {
        JSONOBJECT, JSONARRAY, STRING, UNKNOWN;
    }

    Type mType;
    final int mStatusCode;
    final String mResponseBody;
    private final String mRequest;
    long mMaxAge; // in seconds
    boolean mMustRevalidate;
    long mTotalObjects;
    long mTotalPages;
    long mThisPage;

    public ServerResponse(@NotNull String request, int statusCode, @NotNull String responseBody) {
        mRequest = request;
        mStatusCode = statusCode;
        mResponseBody = responseBody;
    }

    /**
     * The body becomes the string stored under the key response in the original's JSON object. The
     * finally block assigns the body even when getString fails, leaving the starting value. Type,
     * cache and pagination fields are not copied.
     */
    public ServerResponse(ServerResponse originalResponse, String response) {
        mStatusCode = originalResponse.mStatusCode;
        mRequest = originalResponse.mRequest;


        String temp = "";
        try {
            temp = originalResponse.jsonObject().getString(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } finally {
            mResponseBody = temp;
        }
    }

    public Type type() {
        return mType;
    }

    @NotNull
    public JSONObject jsonObject() throws JSONException {
        return new JSONObject(mResponseBody);
    }

    @NotNull
    public JSONArray jsonArray() throws JSONException {
        return new JSONArray(mResponseBody);
    }

    @NotNull
    public String body() {
        return mResponseBody;
    }

    @NotNull
    public String request() {
        return mRequest;
    }

    public long maxAge() {
        return mMaxAge;
    }

    public boolean mustRevalidate() {
        return mMustRevalidate;
    }

    @NotNull
    @Override
    public String toString() {
        return mStatusCode + " : " + mResponseBody;
    }
}
