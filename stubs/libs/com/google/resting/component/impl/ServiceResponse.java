// Stand-in for the Resting REST client library: one HTTP reply (status, headers and body text).
package com.google.resting.component.impl;

import org.apache.http.Header;

public class ServiceResponse {
	private final int _statusCode;
	private final Header[] _responseHeaders;
	private final String _contentData;

	public ServiceResponse(int statusCode, Header[] responseHeaders, String contentData) {
		_statusCode = statusCode;
		_responseHeaders = responseHeaders;
		_contentData = contentData;
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public Header[] getResponseHeaders() {
		return _responseHeaders;
	}

	/**
	 * The body text; callers read it with toString().
	 */
	public Object getContentData() {
		return _contentData;
	}
}
