/*
 * Builds and tears down Appium-driven mobile sessions for browser configurations whose type is
 * "Appium". appliesFor selects this service, create turns the configured desired capabilities into
 * an iOS or Android driver and wraps it in a runtime browser context, and close ends that driver.
 * In test-authoring run mode, create starts a browser tooling session for the session and
 * sub-session ids, and close ends it. The context returned by create carries the capabilities
 * object as its only driver argument, and close later reads those ids back from the context.
 */
package com.elridor.browser.appium;

import com.google.common.collect.ImmutableMap;
import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.IRuntimeBrowserConfigurationService;
import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.UiConfiguredWait;
import com.elridor.core.model.base.api.UiWebDriverContextType;
import com.elridor.core.model.base.api.WebDriverType;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.java.NameAndValue;
import com.elridor.core.model.base.java.RuntimeBrowserContextImpl;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.model.base.lockmanager.api.LockFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.ProvarMobileSupport;
import com.elridor.core.testapi.RunMode;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class AppiumRuntimeBrowserConfigurationService implements IRuntimeBrowserConfigurationService {

	private static final String APPIUM_BROWSER_TYPE = "Appium";

	private static final String BROWSER_NAME_CAPABILITY = "browserName";

	private static final long CLOSE_SCREEN_POST_WAIT_MS = 1000;

	/**
	 * Matches only on the selected configuration's type string; a null selection never applies.
	 */
	@Override
	public boolean appliesFor(IRuntimeConfiguration rtc, ISelectedBrowserConfiguration selectedBrowserConfiguration) {
		if (selectedBrowserConfiguration != null
				&& APPIUM_BROWSER_TYPE.equals(selectedBrowserConfiguration.getBrowserConfigurationType()))
			return true;
		return false;
	}

	@Override
	public IRuntimeBrowserContext create(ISelectedBrowserConfiguration selectedBrowserConfiguration,
			IRuntimeConfiguration rtc, IConnectionDetails connectionDetails, String connectionResultName, String baseUrl,
			int sessionId, int subSessionId, boolean remoteToolingSessionRequired, boolean privateBrowsingMode, boolean disableTestAuthoringMode)
			throws MessageWrapperException {

		IBrowserToolingManager browserToolingManager = ((IUiRuntimeConfiguration) rtc).getBrowserToolingManager();
		WebDriver webDriver = null;
		DevicePlatform devicePlatform = null;
		
		// The grid URL is the Appium server endpoint that both driver constructors connect to, so
		// its absence stops creation before any capability work.
		String gridUrl = selectedBrowserConfiguration.getPropertyValue("gridUrl", null);
		if (gridUrl == null) 
			throw new MessageWrapperException("The gridUrl property is required for Appium Connections");
		
		DesiredCapabilities cap = new DesiredCapabilities();
		
		boolean isBrowserNameSpecified = false;
		boolean isIOSplatform = false;
		boolean isBrowserNameCapRequired = true;
		boolean orientationConfigured = false;

		// Copies each configured capability into cap and records which targets and platform it
		// names; a null capability list yields no iterations.
		for (INameAndValue nav : CollectionSupport.safeIterable(selectedBrowserConfiguration.getDesiredCapabilities())) {
			// Names beginning with "mc" are still inspected by the checks below but are never
			// passed to the driver.
			if(!nav.getName().startsWith("mc")) {
				cap.setCapability(nav.getName(), nav.getValue());
			}
			// Such names skip the flag checks, though the capability itself was already copied
			// above.
			if (nav.getName().indexOf("perfectoApp") >= 0) {
				continue;
			}
			// A browserName entry, or one of two specific capability values, marks the session as
			// browser-based so it later switches into a webview context.
			if (StringSupport.equals(nav.getName(), BROWSER_NAME_CAPABILITY)
					|| nav.getValue().matches("com\\.servicemaxinc\\.svmxfieldserviceapp")										
					|| nav.getValue().matches("net\\.mobilecaddy\\.ent\\.calor\\.cal001")) {
				isBrowserNameSpecified = true;
			}
			if (StringSupport.equals(nav.getName(), "platformName")
					&& StringSupport.equals(nav.getValue(), "iOS")) {
				isIOSplatform = true;
			}
			if (StringSupport.equals(nav.getName(), "orientation")) {
				orientationConfigured = true;
			}
			
			// Any explicit browser or app target means no default browser is added
			if (StringSupport.equals(nav.getName(), BROWSER_NAME_CAPABILITY) 
					|| StringSupport.equals(nav.getName(), "bundleId")
					|| StringSupport.equals(nav.getName(), "app")
					|| StringSupport.equals(nav.getName(), "appPackage")
					|| StringSupport.equals(nav.getName(), "appActivity")) {
				isBrowserNameCapRequired = false;
			}
		}
		
		// With no explicit target, iOS gets Safari and every other platform gets Chrome, which
		// also makes the session browser-based.
		if (isBrowserNameCapRequired) {
			cap.setCapability(BROWSER_NAME_CAPABILITY, (isIOSplatform) ? "Safari" : "Chrome");
			
			isBrowserNameSpecified = isBrowserNameSpecified || isBrowserNameCapRequired;
		}

		try {
			// Only a platformName of exactly "iOS" selects the iOS driver; any other value, or
			// none, goes to the Android branch.
			if (isIOSplatform) {
				devicePlatform = DevicePlatform.IOS;
				if (!orientationConfigured) {
					// Defaults to portrait only when the configuration did not set an orientation
					// itself.
					cap.setCapability("orientation", "PORTRAIT");
				}
				webDriver = new IOSDriver(new URL(gridUrl), cap);
			} else {
				devicePlatform = DevicePlatform.ANDROID;
				// These Chrome arguments suppress first-run screens, notifications and popup
				// blocking that could otherwise interrupt the mobile browser.
				ChromeOptions chromeOptions = new ChromeOptions();
				chromeOptions.addArguments("--silent");
				chromeOptions.addArguments("--disable-notifications");
				chromeOptions.addArguments("--no-first-run");
				chromeOptions.addArguments("--disable-fre");
				chromeOptions.addArguments("--disable-popup-blocking");

				cap.setCapability("chromeOptions", chromeOptions);
				cap.setCapability("appium:chromeOptions", ImmutableMap.of("w3c", false));
				webDriver = new AppiumDriver(new URL(gridUrl), cap);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MessageWrapperException(e.getMessage());
		}

		// The session id read from the driver is passed to the tooling manager in authoring mode;
		// close ends the same session by its ids.
		if (((ITestExecutionContext)rtc).getRunMode()==RunMode.TestAuthoring) {
			List<INameAndValue> sessionProperties = new ArrayList<INameAndValue>();
			sessionProperties.add(new NameAndValue("gridUrl", gridUrl));
			sessionProperties.add(new NameAndValue("webDriverSessionId", ((RemoteWebDriver)webDriver).getSessionId().toString()));
			browserToolingManager.startBrowserToolingSession(sessionId, subSessionId, sessionProperties, connectionDetails, connectionResultName, selectedBrowserConfiguration);			
		}
		Object[] webDriverArgs = new Object[] { cap };
		
		IRuntimeBrowserContext browserContext;
		
		// The lock resource is keyed by session id under the project cache path, so each session
		// id maps to one webdriver resource.
		ILockingDomain lockingDomain = LockFactory.makeLockDomain(rtc.getTestProjectCachePath());
		ILockableResource webDriverLockableResource = lockingDomain.getResource("webdriver/" + sessionId);
		
		// Browser sessions record the context name returned by the webview switch; native sessions
		// use the NativeApp context type and "NATIVE_APP".
		if (isBrowserNameSpecified) {
			
			String contextName = ProvarMobileSupport.switchContextToWebview(rtc.getTestLogger(), webDriver, isIOSplatform);
			
			browserContext = new RuntimeBrowserContextImpl(webDriver, sessionId, subSessionId, devicePlatform,
					remoteToolingSessionRequired, webDriverArgs, null, contextName, webDriverLockableResource, true, (isIOSplatform) ? WebDriverType.IOS : WebDriverType.APPIUM);
			
		} else {
			browserContext = new RuntimeBrowserContextImpl(webDriver, sessionId, subSessionId, devicePlatform,
					remoteToolingSessionRequired, webDriverArgs, UiWebDriverContextType.NativeApp, "NATIVE_APP", webDriverLockableResource, true, (isIOSplatform) ? WebDriverType.IOS : WebDriverType.APPIUM);
		}
		// The arguments hold only cap, so timeouts are disabled when platformName is exactly
		// "Android".
		for (Object webDriverArg : browserContext.getWebDriverArgs()) {
			if ("Android".equals(((DesiredCapabilities) webDriverArg).getCapability("platformName"))) {
				browserContext.setSupportsTimeouts(false);
			}
		}
		// Sets a one-second wait after a screen is closed.
		browserContext.setConfiguredWaitMs(UiConfiguredWait.CLOSE_SCREEN_POST_WAIT, CLOSE_SCREEN_POST_WAIT_MS);
		return browserContext;
	}

	@Override
	public void close(IRuntimeConfiguration runtimeConfiguration, IRuntimeBrowserContext runtimeBrowserContext) {
		// A missing context or driver only logs a detail message, and the rest of the cleanup,
		// including ending the tooling session, is skipped.
		if (runtimeBrowserContext == null || runtimeBrowserContext.getWebDriver() == null) {
			if (runtimeConfiguration != null) {
				LoggingSupport.logDetail(runtimeConfiguration, "test.def.sf.conn.inProgress.webDriverIsNull");
			}
			return;
		}
		// Errors from closing the window are ignored so quit and tooling cleanup still run.
		try {
			runtimeBrowserContext.getWebDriver().close();
		} catch (Throwable t) {
		}
		if (runtimeBrowserContext.getWebDriver() instanceof RemoteWebDriver) {
			try {
				RemoteWebDriver remoteWebDriver = (RemoteWebDriver) runtimeBrowserContext.getWebDriver();
				// Quit ends the remote session; only a session-not-created error is swallowed
				// here.
				remoteWebDriver.quit();
			} catch (org.openqa.selenium.SessionNotCreatedException ex) {
				// Ignore
			}
		}	
		if (((ITestExecutionContext)runtimeConfiguration).getRunMode()==RunMode.TestAuthoring) {
			IBrowserToolingManager browserToolingManager = ((IUiRuntimeConfiguration) runtimeConfiguration)
					.getBrowserToolingManager();
			browserToolingManager.endBrowserToolingSession(runtimeBrowserContext.getSessionId(),
					runtimeBrowserContext.getSubSessionId());
		}
	}
}
