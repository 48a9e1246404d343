/*
 * A Pair of two strings, used to hold parameter names and values.
 */
package com.dorvira.model.io.http;

import android.support.v4.util.Pair;

public class StringPair extends Pair<String, String> {

	public StringPair(String first, String second) {
		super(first, second);
	}
}
