/*
 * A checked throwable carrying a message, used by UserManager.loggedInUser when nobody is logged
 * in.
 */
package com.dorvira.model.data.user;

public class BadLoginException extends Throwable {

	public BadLoginException(String detailMessage) {
		super(detailMessage);
	}

}
