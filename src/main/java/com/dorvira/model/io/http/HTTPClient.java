/*
 * Sends the request that an HTTPRequest has built through one shared OkHttpClient and wraps the
 * reply in HTTPResponse, blocking the calling thread until it arrives.
 */
package com.dorvira.model.io.http;

import java.io.IOException;

import okhttp3.OkHttpClient;

public class HTTPClient {

	protected OkHttpClient okClient = new OkHttpClient();

	/**
	 * Executes the request synchronously
	 */
	public HTTPResponse execute(HTTPRequest request) throws IOException {
		return new HTTPResponse(okClient.newCall(request.okHttpRequest).execute());
	}
}
