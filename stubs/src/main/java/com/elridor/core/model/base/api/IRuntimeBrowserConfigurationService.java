/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.exceptions.MessageWrapperException;

public interface IRuntimeBrowserConfigurationService {

	boolean appliesFor(IRuntimeConfiguration rtc, ISelectedBrowserConfiguration selectedBrowserConfiguration);

	IRuntimeBrowserContext create(ISelectedBrowserConfiguration selectedBrowserConfiguration,
			IRuntimeConfiguration rtc, IConnectionDetails connectionDetails, String connectionResultName, String baseUrl,
			int sessionId, int subSessionId, boolean remoteToolingSessionRequired, boolean privateBrowsingMode,
			boolean disableTestAuthoringMode) throws MessageWrapperException;

	void close(IRuntimeConfiguration runtimeConfiguration, IRuntimeBrowserContext runtimeBrowserContext);
}
