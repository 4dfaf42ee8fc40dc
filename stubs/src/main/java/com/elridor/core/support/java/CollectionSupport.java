/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.support.java;

import java.util.Collections;
import java.util.List;

public final class CollectionSupport {

	public static <T> Iterable<T> safeIterable(List<T> list) {
		return list == null ? Collections.<T>emptyList() : list;
	}
}
