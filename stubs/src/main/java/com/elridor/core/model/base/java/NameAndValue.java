/* Stand-in for the host test tool's API: only what the Appium services and the host launcher call. */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.INameAndValue;

public class NameAndValue implements INameAndValue {

	private final String fName;

	private final String fValue;

	public NameAndValue(String name, String value) {
		fName = name;
		fValue = value;
	}

	public String getName() {
		return fName;
	}

	public String getValue() {
		return fValue;
	}
}
