/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.support.java;

import java.util.Objects;

public final class StringSupport {

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
