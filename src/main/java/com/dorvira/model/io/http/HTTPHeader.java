/*
 * Holds one header name and value, and splits the value into elements at commas, then each element
 * at "=" into a name and an optional value.
 */
package com.dorvira.model.io.http;

public class HTTPHeader {

	protected String name;
	protected String value;

	public HTTPHeader(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public HTTPHeaderElement[] getElements() {
		return getElements(value);

	}

	private HTTPHeaderElement[] getElements(String value) {
		return value != null ? parseElements(value) : new HTTPHeaderElement[0];
	}

	private HTTPHeaderElement[] parseElements(String value) {
		String[] elements = value.split(",");
		HTTPHeaderElement[] myHeaderElements = new HTTPHeaderElement[elements.length];
		for (int i = 0; i < elements.length; i++) {
			String[] params = elements[i].split("=");
			String paramName = params[0];
			// For example, "a=1,b" gives (a,1) and (b,null); spaces are not trimmed, and any text
			// after a second "=" is dropped.
			String paramValue = (params.length > 1) ? params[1] : null;
			myHeaderElements[i] = new HTTPHeaderElement(paramName, paramValue);
		}
		return myHeaderElements;
	}

}
