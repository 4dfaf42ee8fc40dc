/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.api.exceptions;

public class MessageWrapperException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageWrapperException(String message) {
		super(message);
	}
}
