/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.lockmanager.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LockFactory {

	private static final Map<String, ILockableResource> RESOURCES = new ConcurrentHashMap<String, ILockableResource>();

	/**
	 * One domain for each cache path: domains made from the same path share their resources.
	 */
	public static ILockingDomain makeLockDomain(String cachePath) {
		return name -> RESOURCES.computeIfAbsent(cachePath + "/" + name, key -> new ILockableResource() {
		});
	}
}
