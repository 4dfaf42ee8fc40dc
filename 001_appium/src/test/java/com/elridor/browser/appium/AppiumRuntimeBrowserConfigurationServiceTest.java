/*
 * Checks two cases this part's service has on top of the shared ones. In TestRun mode an iOS
 * context gets the IOS driver type, and closing it records no tooling-session event. An Android
 * configuration with a perfectoAppId comes back as a NATIVE_APP context of the APPIUM driver type.
 */
package com.elridor.browser.appium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elridor.browser.appium.shared.SharedServiceTests;
import com.elridor.core.model.base.api.UiWebDriverContextType;
import com.elridor.core.model.base.api.WebDriverType;
import com.elridor.core.model.base.java.RuntimeBrowserContextImpl;
import com.elridor.core.testapi.RunMode;

import org.junit.Test;

public class AppiumRuntimeBrowserConfigurationServiceTest extends SharedServiceTests {

	@Test
	public void toolingSessionOnlyInTestAuthoring() throws Exception {
		// newHost sets TestAuthoring before each test, so TestRun has to be set here, before
		// create.
		host.runMode = RunMode.TestRun;
		RuntimeBrowserContextImpl context = create("platformName=iOS");
		assertEquals(WebDriverType.IOS, context.getWebDriverType());
		service.close(host, context);
		assertFalse(host.events.stream().anyMatch(event -> event.startsWith("tooling session")));
	}

	@Test
	public void perfectoAppNameSkipsTheChecks() throws Exception {
		RuntimeBrowserContextImpl context = create("platformName=Android", "appPackage=com.example.app",
				"perfectoAppId=com.servicemaxinc.svmxfieldserviceapp");
		assertEquals("NATIVE_APP", context.getContextName());
		assertEquals(UiWebDriverContextType.NativeApp, context.getContextType());
		assertEquals(WebDriverType.APPIUM, context.getWebDriverType());
	}
}
