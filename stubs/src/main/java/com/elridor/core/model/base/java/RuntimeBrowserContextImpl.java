/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.UiConfiguredWait;
import com.elridor.core.model.base.api.UiWebDriverContextType;
import com.elridor.core.model.base.api.WebDriverType;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;

import java.util.EnumMap;
import java.util.Map;

import org.openqa.selenium.WebDriver;

/**
 * Keeps what it is given.
 */
public class RuntimeBrowserContextImpl implements IRuntimeBrowserContext {

	private final WebDriver fWebDriver;
	private final int fSessionId;
	private final int fSubSessionId;
	private final DevicePlatform fDevicePlatform;
	private final boolean fRemoteToolingSessionRequired;
	private final Object[] fWebDriverArgs;
	private final UiWebDriverContextType fContextType;
	private final String fContextName;
	private final ILockableResource fLockableResource;
	private boolean fSupportsTimeouts;
	private final WebDriverType fWebDriverType;
	private final Map<UiConfiguredWait, Long> fConfiguredWaitMs = new EnumMap<UiConfiguredWait, Long>(UiConfiguredWait.class);

	public RuntimeBrowserContextImpl(WebDriver webDriver, int sessionId, int subSessionId, DevicePlatform devicePlatform,
			boolean remoteToolingSessionRequired, Object[] webDriverArgs, UiWebDriverContextType contextType,
			String contextName, ILockableResource lockableResource, boolean supportsTimeouts) {
		this(webDriver, sessionId, subSessionId, devicePlatform, remoteToolingSessionRequired, webDriverArgs, contextType,
				contextName, lockableResource, supportsTimeouts, null);
	}

	public RuntimeBrowserContextImpl(WebDriver webDriver, int sessionId, int subSessionId, DevicePlatform devicePlatform,
			boolean remoteToolingSessionRequired, Object[] webDriverArgs, UiWebDriverContextType contextType,
			String contextName, ILockableResource lockableResource, boolean supportsTimeouts, WebDriverType webDriverType) {
		fWebDriver = webDriver;
		fSessionId = sessionId;
		fSubSessionId = subSessionId;
		fDevicePlatform = devicePlatform;
		fRemoteToolingSessionRequired = remoteToolingSessionRequired;
		fWebDriverArgs = webDriverArgs;
		fContextType = contextType;
		fContextName = contextName;
		fLockableResource = lockableResource;
		fSupportsTimeouts = supportsTimeouts;
		fWebDriverType = webDriverType;
	}

	public WebDriver getWebDriver() {
		return fWebDriver;
	}

	public int getSessionId() {
		return fSessionId;
	}

	public int getSubSessionId() {
		return fSubSessionId;
	}

	public DevicePlatform getDevicePlatform() {
		return fDevicePlatform;
	}

	public Object[] getWebDriverArgs() {
		return fWebDriverArgs;
	}

	public UiWebDriverContextType getContextType() {
		return fContextType;
	}

	public String getContextName() {
		return fContextName;
	}

	public boolean isSupportsTimeouts() {
		return fSupportsTimeouts;
	}

	public void setSupportsTimeouts(boolean supportsTimeouts) {
		fSupportsTimeouts = supportsTimeouts;
	}

	public WebDriverType getWebDriverType() {
		return fWebDriverType;
	}

	public Long getConfiguredWaitMs(UiConfiguredWait wait) {
		return fConfiguredWaitMs.get(wait);
	}

	public void setConfiguredWaitMs(UiConfiguredWait wait, long waitMs) {
		fConfiguredWaitMs.put(wait, waitMs);
	}
}
