/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.api;

import java.util.List;

public interface ISelectedBrowserConfiguration {

	String getBrowserConfigurationType();

	String getPropertyValue(String name, String defaultValue);

	List<INameAndValue> getDesiredCapabilities();
}
