package com.dorvira.model.io.http;

/**
 * One "name=value" element of a header value, as HTTPHeader.getElements() splits it; the value is
 * null when the element has no '='.
 */
public class HTTPHeaderElement extends HTTPHeader {

	public HTTPHeaderElement(String name, String value) {
		super(name, value);
	}
}
