/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.lockmanager.api;

public interface ILockingDomain {

	/**
	 * The same resource for the same name within one domain.
	 */
	ILockableResource getResource(String name);
}
