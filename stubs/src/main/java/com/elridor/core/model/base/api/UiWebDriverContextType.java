/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.api;

public enum UiWebDriverContextType {
	NativeApp
}
