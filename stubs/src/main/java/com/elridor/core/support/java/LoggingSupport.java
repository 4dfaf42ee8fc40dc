/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

public final class LoggingSupport {

	/**
	 * Logs the message key, as it is, to the test logger.
	 */
	public static void logDetail(IRuntimeConfiguration rtc, String messageKey) {
		rtc.getTestLogger().info(messageKey);
	}
}
