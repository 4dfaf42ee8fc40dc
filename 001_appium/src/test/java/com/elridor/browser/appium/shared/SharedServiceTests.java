/*
 * Starts one AppiumServer on a free port and one Felix framework for each test class, takes the
 * registered configuration service once, and stops both afterwards. Before each test a fresh
 * HostLauncher in TestAuthoring mode is made and the server's request log is cleared, so
 * host.events and server.requests hold only that test's lines. create appends the server's gridUrl
 * and calls the service with session 1, sub-session 0 and all three flags false, which is why the
 * expected tooling events read 1/0.
 */
package com.elridor.browser.appium.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.IRuntimeBrowserConfigurationService;
import com.elridor.core.model.base.api.IRuntimeBrowserContext;
import com.elridor.core.model.base.api.UiWebDriverContextType;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.java.RuntimeBrowserContextImpl;
import com.elridor.core.testapi.RunMode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.osgi.framework.launch.Framework;

import stubs.appium.AppiumServer;
import stubs.host.HostLauncher;

/**
 * What both parts do, through the service as the part's activator registers it in Felix,
 * against the Appium server stand-in. Each part's test class extends this one; 002 compiles it from
 * here.
 */
public abstract class SharedServiceTests {

	protected static AppiumServer server;

	protected static String gridUrl;

	protected static Framework framework;

	protected static IRuntimeBrowserConfigurationService service;

	protected HostLauncher host;

	@BeforeClass
	public static void startBundle() throws Exception {
		server = new AppiumServer(0);
		gridUrl = "http://127.0.0.1:" + server.getPort() + "/wd/hub";
		// HostLauncher.start reads META-INF/MANIFEST.MF from this folder for the packages to
		// export and installs the folder by reference, so the bundle's classes must be built
		// first.
		framework = HostLauncher.start(new File("target/classes"));
		service = HostLauncher.service(framework);
	}

	@AfterClass
	public static void stopBundle() throws Exception {
		framework.stop();
		framework.waitForStop(0);
		server.stop();
	}

	@Before
	public void newHost() throws IOException {
		host = new HostLauncher();
		host.runMode = RunMode.TestAuthoring;
		// The server outlives each test, so without clearing, request counts would include earlier
		// tests.
		server.requests.clear();
	}

	protected RuntimeBrowserContextImpl create(String... capabilities) throws MessageWrapperException {
		String[] settings = Arrays.copyOf(capabilities, capabilities.length + 1);
		settings[capabilities.length] = "gridUrl=" + gridUrl;
		return (RuntimeBrowserContextImpl) service.create(HostLauncher.configuration("Appium", settings), host, null,
				"connection", null, 1, 0, false, false, false);
	}

	protected static String sessionOf(IRuntimeBrowserContext context) {
		return ((RemoteWebDriver) context.getWebDriver()).getSessionId().toString();
	}

	@Test
	public void activatorRegistersThisPartsService() {
		// Bundle 0 is the OSGi system bundle and start installs one bundle, so index 1 is expected
		// to be it; the service must come from that bundle.
		assertSame(framework.getBundleContext().getBundles()[1],
				framework.getBundleContext().getServiceReference(IRuntimeBrowserConfigurationService.class).getBundle());
	}

	@Test
	public void appliesOnlyForAppiumConfigurations() {
		assertTrue(service.appliesFor(host, HostLauncher.configuration("Appium")));
		assertFalse(service.appliesFor(host, HostLauncher.configuration("Chrome")));
		assertFalse(service.appliesFor(host, null));
	}

	@Test
	public void createsIosWebSessionInItsWebView() throws Exception {
		RuntimeBrowserContextImpl context = create("platformName=iOS");
		String id = sessionOf(context);
		// AppiumServer keeps the capabilities as sent and only platformName was given, so these
		// show the service added browserName and orientation for iOS.
		assertEquals("Safari", server.sessions.get(id).get("browserName"));
		assertEquals("PORTRAIT", server.sessions.get(id).get("orientation"));
		assertEquals("WEBVIEW_1", server.contexts.get(id));
		assertEquals("WEBVIEW_1", context.getContextName());
		assertEquals(DevicePlatform.IOS, context.getDevicePlatform());
		assertTrue(host.events.contains("tooling session started 1/0 gridUrl=" + gridUrl + ", webDriverSessionId=" + id));
	}

	@Test
	public void createsAndroidNativeAppSessionWithoutBrowser() throws Exception {
		RuntimeBrowserContextImpl context = create("platformName=Android", "appPackage=com.example.app",
				"appActivity=.Main", "mcDeviceGroup=lab");
		String id = sessionOf(context);
		assertEquals("com.example.app", server.sessions.get(id).get("appPackage"));
		assertFalse(server.sessions.get(id).containsKey("mcDeviceGroup"));
		// Only the new session: no context is looked up or switched to.
		assertEquals(1, server.requests.size());
		assertEquals("NATIVE_APP", context.getContextName());
		assertEquals(UiWebDriverContextType.NativeApp, context.getContextType());
		assertFalse(context.isSupportsTimeouts());
	}

	@Test
	public void refusesConfigurationWithoutGridUrl() {
		MessageWrapperException e = assertThrows(MessageWrapperException.class, () -> service.create(
				HostLauncher.configuration("Appium", "platformName=iOS"), host, null, "connection", null, 1, 0, false, false, false));
		assertEquals("The gridUrl property is required for Appium Connections", e.getMessage());
		// No request at all: the missing gridUrl must be caught before any session is asked for.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void closeEndsSessionAndToolingSession() throws Exception {
		RuntimeBrowserContextImpl context = create("platformName=Android", "appPackage=com.example.app");
		String id = sessionOf(context);
		service.close(host, context);
		assertTrue(server.requests.contains("DELETE /wd/hub/session/" + id + "/window"));
		// AppiumServer removes a session only on DELETE of the session itself, so this shows close
		// ended it too.
		assertFalse(server.sessions.containsKey(id));
		assertEquals("tooling session ended 1/0", host.events.get(host.events.size() - 1));

		int events = host.events.size();
		// With a null context close must write exactly one line, an INFO log from the test logger,
		// and no tooling-end event.
		service.close(host, null);
		assertEquals(events + 1, host.events.size());
		assertTrue(host.events.get(events).startsWith("INFO: "));
	}
}
