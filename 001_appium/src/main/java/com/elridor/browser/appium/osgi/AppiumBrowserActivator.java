/*
 * Registers a new Appium browser configuration service as an IRuntimeBrowserConfigurationService
 * when the OSGi bundle starts. The bundle context is kept in a static field for getBundleContext
 * until stop clears it.
 */
package com.elridor.browser.appium.osgi;

import com.elridor.browser.appium.AppiumRuntimeBrowserConfigurationService;
import com.elridor.core.model.base.api.IRuntimeBrowserConfigurationService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class AppiumBrowserActivator implements BundleActivator {

	/**
	 * Null before start and after stop.
	 */
	private static BundleContext fContext;

	public static BundleContext getBundleContext() {
		return fContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.
	 * BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		System.out.println("Hello from AppiumBrowserActivator");
		fContext = context;
		// Registered with no service properties, so lookup relies on the interface name and
		// appliesFor.
		context.registerService(IRuntimeBrowserConfigurationService.class.getName(), new AppiumRuntimeBrowserConfigurationService(), null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		fContext = null;
	}

}
