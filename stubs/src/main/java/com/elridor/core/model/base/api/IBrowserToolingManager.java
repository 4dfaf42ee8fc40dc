/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IBrowserToolingManager {

	void startBrowserToolingSession(int sessionId, int subSessionId, List<INameAndValue> properties,
			IConnectionDetails connectionDetails, String connectionResultName,
			ISelectedBrowserConfiguration selectedBrowserConfiguration);

	void endBrowserToolingSession(int sessionId, int subSessionId);
}
