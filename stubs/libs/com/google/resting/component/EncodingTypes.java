// Stand-in for the Resting REST client library: the character encoding of a reply.
package com.google.resting.component;

public enum EncodingTypes {
	UTF8("UTF-8");

	private final String _name;

	EncodingTypes(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
