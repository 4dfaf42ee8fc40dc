/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.testapi;

import java.util.logging.Logger;

import org.openqa.selenium.ContextAware;
import org.openqa.selenium.WebDriver;

public final class ProvarMobileSupport {

	/**
	 * Switches the driver to its first WEBVIEW_ or CHROMIUM context, else to NATIVE_APP, and
	 * returns the name of the context switched to.
	 */
	public static String switchContextToWebview(Logger logger, WebDriver webDriver, boolean isIOS) {
		ContextAware driver = (ContextAware) webDriver;
		String contextName = "NATIVE_APP";
		for (String handle : driver.getContextHandles()) {
			if (handle.startsWith("WEBVIEW_") || handle.startsWith("CHROMIUM")) {
				contextName = handle;
				break;
			}
		}
		logger.info("Switching " + (isIOS ? "iOS" : "Android") + " context to " + contextName);
		driver.context(contextName);
		return contextName;
	}
}
