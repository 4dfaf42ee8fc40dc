/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.api;

import org.openqa.selenium.WebDriver;

public interface IRuntimeBrowserContext {

	WebDriver getWebDriver();

	int getSessionId();

	int getSubSessionId();

	Object[] getWebDriverArgs();

	void setSupportsTimeouts(boolean supportsTimeouts);

	void setConfiguredWaitMs(UiConfiguredWait wait, long waitMs);
}
