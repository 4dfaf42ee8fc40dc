/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.lockmanager.api;

/**
 * A resource that one lock guards; the services only hand it on to their contexts.
 */
public interface ILockableResource {
}
