/*
 * Checked exception that carries a message and extends Throwable directly rather than Exception.
 */
package com.dorvira.model.data;

public class NotFoundException extends Throwable{

	public NotFoundException(String detailMessage) {

		super(detailMessage);
	}
}
