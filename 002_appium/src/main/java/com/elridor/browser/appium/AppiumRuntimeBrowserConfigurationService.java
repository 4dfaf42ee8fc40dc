/*
 * Creates and closes Appium sessions for browser configurations of type "Appium". create copies
 * the configured desired capabilities and adds a default browserName and platform options. It
 * opens an iOS or generic Appium driver against the required grid URL and starts a browser tooling
 * session keyed to the driver's session id. For web targets it then polls for a web view context
 * to switch into, and wraps everything in a runtime browser context. close reverses this: it
 * closes and quits the driver, then ends the tooling session for the context's session and
 * sub-session ids.
 */
package com.elridor.browser.appium;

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
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.java.NameAndValue;
import com.elridor.core.model.base.java.RuntimeBrowserContextImpl;
import com.elridor.core.model.base.lockmanager.api.ILockableResource;
import com.elridor.core.model.base.lockmanager.api.ILockingDomain;
import com.elridor.core.model.base.lockmanager.api.LockFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class AppiumRuntimeBrowserConfigurationService implements IRuntimeBrowserConfigurationService {

	/**
	 * Matched exactly and case-sensitively against the configuration type in appliesFor.
	 */
	private static final String APPIUM_BROWSER_TYPE = "Appium";
	private static final long CLOSE_SCREEN_POST_WAIT_MS = 1000;

	@Override
	public boolean appliesFor(IRuntimeConfiguration rtc, ISelectedBrowserConfiguration selectedBrowserConfiguration) {
		// A null selection never applies, and rtc is not consulted.
		if (selectedBrowserConfiguration != null && APPIUM_BROWSER_TYPE.equals(selectedBrowserConfiguration.getBrowserConfigurationType())) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public IRuntimeBrowserContext create(
			ISelectedBrowserConfiguration selectedBrowserConfiguration,
			IRuntimeConfiguration rtc,
			IConnectionDetails connectionDetails,
			String connectionResultName,
			String baseUrl,
			int sessionId,
			int subSessionId,
			boolean remoteToolingSessionRequired,
			boolean privateBrowsingMode,
			boolean disableTestAuthoringMode) throws MessageWrapperException {
		
		// The cast requires a UI runtime configuration; any other type fails here before a driver
		// is started.
		IBrowserToolingManager browserToolingManager = ((IUiRuntimeConfiguration)rtc).getBrowserToolingManager();

		WebDriver driver = null;

		DevicePlatform devicePlatform = null;		

		// Checked before any capability work, so a missing grid URL fails without opening a device
		// session.
		String gridUrl = selectedBrowserConfiguration.getPropertyValue("gridUrl", null);
		if (gridUrl == null) {
			throw new MessageWrapperException("The gridUrl property is required for Appium Connections");
		}
		
		// Setup Desired Capabilities for appium
		DesiredCapabilities capabilities = new DesiredCapabilities();
		// These flags come from one pass over the configured capabilities and decide the default
		// browserName, the driver class, the default orientation and whether a web view context is
		// sought.
		boolean isBrowserNameSpecified = false;
		boolean isIOSplatform = false;
		boolean isBrowserNameCapRequired = true;
		boolean orientationConfigured = false;

		List<INameAndValue> dcs = selectedBrowserConfiguration.getDesiredCapabilities();
		for (INameAndValue dc : CollectionSupport.safeIterable(dcs)) {
			// Capabilities named with the "mc" prefix are still inspected by the checks below but
			// are not sent to the driver.
			if (!(dc.getName().startsWith("mc"))) {
				capabilities.setCapability(dc.getName(), dc.getValue());
			}
			// A capability counts as a browser name if it is named browserName or if its value
			// equals either of two fixed app identifiers, whatever its name.
			if (StringSupport.equals(dc.getName(), "browserName") || dc.getValue().matches("com\\.servicemaxinc\\.svmxfieldserviceapp") || dc.getValue().matches("net\\.mobilecaddy\\.ent\\.calor\\.cal001")) {
				isBrowserNameSpecified = true;
			}
			// Only the exact value "iOS" selects the iOS path; any other platformName, or none,
			// takes the Android path.
			if (StringSupport.equals(dc.getName(), "platformName") && StringSupport.equals(dc.getValue(), "iOS")) {
				isIOSplatform = true;
			}
			if (StringSupport.equals(dc.getName(), "orientation")) {
				orientationConfigured = true;
			}
			// Any of these names means a browser or app was already chosen, so no default
			// browserName is added.
			if (StringSupport.equals(dc.getName(), "browserName") || StringSupport.equals(dc.getName(), "bundleId") || StringSupport.equals(dc.getName(), "app") || StringSupport.equals(dc.getName(), "appPackage") || StringSupport.equals(dc.getName(), "appActivity")) {
				isBrowserNameCapRequired = false;
			}
		}

		// Adding default browserName ('Safari' on iOS, 'Chrome' otherwise) in case user didnt specify
		if (isBrowserNameCapRequired == true) {
			// For example, platformName iOS with no browser or app capabilities gets Safari, while
			// an appPackage alone gets no browserName.
			capabilities.setCapability("browserName", isIOSplatform ? "Safari" : "Chrome");
			// isBrowserNameCapRequired is true here, so this always ends true and a defaulted
			// browser also goes through the web context search.
			isBrowserNameSpecified = (isBrowserNameSpecified || isBrowserNameCapRequired);
		}

		//Create new Webdriver with the given caps
		try {
			if (isIOSplatform) {
				devicePlatform = DevicePlatform.IOS;
				// Portrait is only a default; a configured orientation is left alone.
				if (!orientationConfigured) {
					capabilities.setCapability("orientation", "PORTRAIT");	
				}
				driver = new IOSDriver(new URL(gridUrl), capabilities);
			}else {
				devicePlatform = DevicePlatform.ANDROID;
				ChromeOptions chromeOptions = new ChromeOptions();
				chromeOptions.addArguments("--silent");
				chromeOptions.addArguments("--disable-notifications");
				chromeOptions.addArguments("--no-first-run");
				chromeOptions.addArguments("--disable-fre"); // Disable cookies and privacy first run
				chromeOptions.addArguments("--disable-popup-blocking"); // Disable popup blocking (by default chrome tend to block background popups)
				capabilities.setCapability("chromeOptions", chromeOptions);
				driver = new AppiumDriver(new URL(gridUrl), capabilities);				
			}
		} catch (MalformedURLException e) {
			// Only a malformed grid URL is converted here; session creation failures from the
			// driver constructors propagate unchanged.
			e.printStackTrace();
			throw new MessageWrapperException(e.getMessage());
		}
		
		// Start the browser tooling session
		List<INameAndValue> toolingProperties = new ArrayList<INameAndValue>();
		toolingProperties.add(new NameAndValue("gridUrl", gridUrl));
		// Both driver classes extend RemoteWebDriver, so this cast holds for either branch above.
		toolingProperties.add(new NameAndValue("webDriverSessionId", ((RemoteWebDriver)driver).getSessionId().toString()));
		browserToolingManager.startBrowserToolingSession(sessionId, subSessionId, toolingProperties, connectionDetails, connectionResultName, selectedBrowserConfiguration);

		// The capabilities actually sent, including defaults added above, become the context's
		// driver arguments.
		Object[] webDriverArgs = new Object[] {capabilities};
		ILockingDomain lockingDomain = LockFactory.makeLockDomain(rtc.getTestProjectCachePath());
		// The lock resource is per session id within a domain rooted at the test project cache
		// path, so sub-sessions of one session share it.
		ILockableResource webDriverLockableResource = lockingDomain.getResource("webdriver/" + sessionId);				

		RuntimeBrowserContextImpl rbc = null;
		if (isBrowserNameSpecified) {
			String contextHandle = null;
			int count = 0;

			// For mobile web apps, pick up the web context and switch to it.
			boolean isContextFound = false;
			// Each pass lists the contexts once. With no match, passes 1 to 3 each sleep 2000 ms
			// and pass 4 breaks, giving four lookups and up to six seconds of waiting.
			while (!isContextFound) {
				Set<String> contextNames = (isIOSplatform ? ((IOSDriver)driver).getContextHandles() : ((AppiumDriver)driver).getContextHandles());
				for (String contextName : contextNames) {				
					// The first name starting with WEBVIEW_ or CHROMIUM wins, so if several match,
					// iteration order decides.
					if (contextName.startsWith("WEBVIEW_") || contextName.startsWith("CHROMIUM")) {
						contextHandle = contextName;	
						isContextFound = true;
						break;
					}
				}
				count++;
				if (contextHandle == null && count <= 3) {
					rtc.getTestLogger().info("Waiting for WEBVIEW context - attempt " + count);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// Restoring the interrupt flag keeps the interruption visible to callers,
						// while the loop goes on to its next lookup.
						Thread.currentThread().interrupt();
					}
				} else {
					break;
				}
			}

			// default back to the NATIVE_APP context if we failed to find a WEBVIEW context
			if (contextHandle == null) {
				rtc.getTestLogger().warning("Failed to find WEBVIEW context after 3 attempts - using NATIVE_APP context.");
				// Falling back keeps create from failing when no web view appears.
				contextHandle = "NATIVE_APP";
			}
			if (isIOSplatform) {

				((IOSDriver)driver).context(contextHandle);
			}else {
				((AppiumDriver)driver).context(contextHandle);
			}
			rbc = new RuntimeBrowserContextImpl(driver, sessionId, subSessionId, devicePlatform, remoteToolingSessionRequired, webDriverArgs, null, contextHandle, webDriverLockableResource, true);			

		} else {
			// Native-only targets skip the context search and stay in NATIVE_APP with an explicit
			// NativeApp type.
			rbc = new RuntimeBrowserContextImpl(driver, sessionId, subSessionId, devicePlatform, remoteToolingSessionRequired, webDriverArgs, UiWebDriverContextType.NativeApp, "NATIVE_APP", webDriverLockableResource, true);
		}

		for(Object obj: rbc.getWebDriverArgs()) {			
			// Only an explicit platformName of exactly "Android" turns timeouts off; a session
			// that reached the Android path by default keeps timeout support.
			if("Android".equals(((DesiredCapabilities)obj).getCapability("platformName"))) {
				rbc.setSupportsTimeouts(false);
			}
		}		

		
		//Setup the wait values for iOS/Android
		rbc.setConfiguredWaitMs(UiConfiguredWait.CLOSE_SCREEN_POST_WAIT, CLOSE_SCREEN_POST_WAIT_MS);
		
		return rbc;
	}


	@Override
	public void close(IRuntimeConfiguration runtimeConfiguration,
			IRuntimeBrowserContext runtimeBrowserContext) {
		if (runtimeBrowserContext != null && runtimeBrowserContext.getWebDriver() != null) {
			try {
				// Any failure closing the window is ignored, so quitting and ending tooling still
				// run.
				runtimeBrowserContext.getWebDriver().close();
			} catch (Throwable t) {
				
			}
			
			// If we are using a remote web driver, quit the session as well
			if (runtimeBrowserContext.getWebDriver() instanceof RemoteWebDriver) {
				try {
					RemoteWebDriver remoteWebDriver = (RemoteWebDriver)runtimeBrowserContext.getWebDriver();
					// Only SessionNotCreatedException is absorbed; any other quit error propagates
					// and skips ending the tooling session.
					remoteWebDriver.quit();
				}catch (SessionNotCreatedException e) {
					//If the session is null, do nothing and continue.					
				}
			}			
			IBrowserToolingManager browserToolingManager = ((IUiRuntimeConfiguration)runtimeConfiguration).getBrowserToolingManager();
			// Uses the same session and sub-session ids that create passed when starting the
			// tooling session.
			browserToolingManager.endBrowserToolingSession(runtimeBrowserContext.getSessionId(), runtimeBrowserContext.getSubSessionId());
		} else if (runtimeConfiguration != null) {
			// With a null context or driver, nothing is closed and no tooling session is ended; if
			// the configuration is also null, nothing is logged.
			runtimeConfiguration.getTestLogger().info("WebDriver is null");
		}

	}



}
