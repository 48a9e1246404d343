/*
 * Holds an OkHttp Request, which cannot be changed, so each change rebuilds it through newBuilder.
 * The constructor sets the URL and method, with an empty body for POST and PUT. addFileParam and
 * setBodyParams then replace the body with a multipart file part or a form body, and both turn the
 * method into POST.
 */
package com.dorvira.model.io.http;

import java.io.File;
import java.net.URI;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HTTPRequest {

	public static enum Type {
		GET,
		POST,
		PUT,
		DELETE
	};

	protected Request okHttpRequest;

	public HTTPRequest(Type type, String url) {

		Request.Builder builder = new Request.Builder().url(url);

		switch (type) {
		case GET:
			builder = builder.get();
			break;

		case POST:
			builder = builder.post(RequestBody.create(MediaType.parse(""), ""));
			break;
		case PUT:
			builder = builder.put(RequestBody.create(MediaType.parse(""), ""));
			break;
		case DELETE:
			builder = builder.delete();
			break;
		}

		okHttpRequest = builder.build();
	}

	public URI getURI() {
		return okHttpRequest.url().uri();
	}

	public void addHeader(String name, String value) {
		okHttpRequest = okHttpRequest.newBuilder().addHeader(name, value).build();
	}

	public void addFileParam(String fileParameterName, String filename) {

		if (filename != null) {
			File file = new File(filename);

			// The file is always labelled image/png, whatever its contents.
			RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart(fileParameterName, file.getName(), RequestBody.create(MediaType.parse("image/png"), file))
					.build();

			okHttpRequest = okHttpRequest.newBuilder().post(body).build();
		}
	}

	public void setBodyParams(RequestParams values) {
		FormBody.Builder bodyBuilder = new FormBody.Builder();
		if (values != null)
			for (StringPair param : values.params)
				bodyBuilder.add(param.first, param.second);

		// With null values, an empty form body is still set and the method becomes POST.
		okHttpRequest = okHttpRequest.newBuilder().post(bodyBuilder.build()).build();
	}

}
