/*
 * Wraps an OkHttp Response and gives its status code, its body as text and its headers as
 * HTTPHeader objects in the order they came; the body can be read only once.
 */
package com.dorvira.model.io.http;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Response;

public class HTTPResponse {

	private Response okResponse;

	public HTTPResponse(Response response) {
		this.okResponse = response;
	}

	public int getStatusCode() {
		return okResponse.code();
	}

	public String getEntityString() throws IOException {
		return okResponse.body().string();
	}

	public HTTPHeader[] getAllHeaders() {
		Headers headers = okResponse.headers();
		int numHeaders = headers.size();
		HTTPHeader[] myHeaders = new HTTPHeader[numHeaders];
		for (int i = 0; i < numHeaders; i++) {
			myHeaders[i] = new HTTPHeader(headers.name(i), headers.value(i));
		}
		return myHeaders;

	}

}
