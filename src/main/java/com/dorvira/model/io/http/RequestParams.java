package com.dorvira.model.io.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	List<StringPair> params = new ArrayList<>();

	public RequestParams() {
	}

	public RequestParams(String... nameValuePairs) {
		this();
		// Takes names and values alternately. An odd count throws at i + 1.
		for (int i = 0; i < nameValuePairs.length; i += 2)
			add(nameValuePairs[i], nameValuePairs[i + 1]);
	}

	/**
	 * URL-encodes the params as name=value pairs joined by '&', using utf-8
	 */
	public String format() {
		return format("utf-8");
	}

	/**
	 * URL-encodes the params as name=value pairs joined by '&', using the given
	 * encoding
	 */
	public String format(String encoding) {
		String paramString = "";
		try {
			// Keeps insertion order and duplicates. For example ("a b", "1&2") gives "a+b=1%262".
			for (int i = 0; i < params.size(); i++) {
				if (i > 0)
					paramString += "&";

				paramString += URLEncoder.encode(params.get(i).first, encoding);
				paramString += "=";
				paramString += URLEncoder.encode(params.get(i).second, encoding);
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding returns whatever was built before the failure.
			e.printStackTrace();
		}
		return paramString;
	}

	public void add(String name, String value) {
		// make sure null params are not added
		String safeName = (name == null) ? "" : name;
		// A null value is stored as "", so it formats as "name=".
		String safeValue = (value == null) ? "" : value;
		params.add(new StringPair(safeName, safeValue));
	}

}
