/*
 * Checks two cases of the second part's service beyond the shared ones. It starts and ends a
 * tooling session even in TestRun mode, and an iOS app session without a web view falls back to
 * NATIVE_APP.
 */
package com.elridor.browser.appium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.browser.appium.shared.SharedServiceTests;
import com.elridor.core.model.base.java.RuntimeBrowserContextImpl;
import com.elridor.core.testapi.RunMode;

import org.junit.Test;

public class AppiumRuntimeBrowserConfigurationServiceTest extends SharedServiceTests {

	@Test
	public void toolingSessionInEveryRunMode() throws Exception {
		host.runMode = RunMode.TestRun;
		RuntimeBrowserContextImpl context = create("platformName=Android", "appPackage=com.example.app");
		String id = sessionOf(context);
		service.close(host, context);
		assertTrue(host.events.contains("tooling session started 1/0 gridUrl=" + gridUrl + ", webDriverSessionId=" + id));
		assertTrue(host.events.contains("tooling session ended 1/0"));
	}

	@Test
	public void webTargetWithoutWebViewFallsBackToNativeApp() throws Exception {
		RuntimeBrowserContextImpl context = create("platformName=iOS", "bundleId=com.servicemaxinc.svmxfieldserviceapp");
		String id = sessionOf(context);
		// AppiumServer lists a web view only when a browserName was sent, so each lookup for this
		// app session is expected to return just NATIVE_APP, and the service to ask four times
		// before switching to it.
		assertEquals(4, server.requests.stream().filter(request -> request.endsWith(id + "/contexts")).count());
		assertEquals("NATIVE_APP", server.contexts.get(id));
		assertTrue(server.requests.contains("POST /wd/hub/session/" + id + "/context NATIVE_APP"));
		assertEquals("NATIVE_APP", context.getContextName());
	}
}
