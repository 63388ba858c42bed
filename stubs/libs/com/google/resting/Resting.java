// Stand-in for the Resting REST client library: HTTP GETs done with Apache httpclient 4.5
// (DefaultHttpClient, as the app itself uses) and JSON lists read with gson.
package com.google.resting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.resting.component.EncodingTypes;
import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.ServiceResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class Resting {

	/**
	 * GETs url (proto + host + path, no port) on the given port with the given headers. Returns
	 * null when no answer came.
	 */
	public static ServiceResponse get(String url, int port, RequestParams params, EncodingTypes encoding, List<Header> headers) {
		URI u = URI.create(url);
		String query = u.getRawQuery() != null ? "?" + u.getRawQuery() : "";
		HttpGet request = new HttpGet(URI.create(u.getScheme() + "://" + u.getHost() + ":" + port + u.getRawPath() + query));
		for (Header h : headers) {
			request.addHeader(h);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			String body = entity != null ? EntityUtils.toString(entity, encoding.getName()) : "";
			return new ServiceResponse(response.getStatusLine().getStatusCode(), response.getAllHeaders(), body);
		} catch (IOException e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The same GET; the reply is a JSON object whose member alias is an array of type. Returns
	 * that array as a list (empty when the member is missing), or null when no answer came or the
	 * status was not 200.
	 */
	public static <T> List<T> getByJSON(String url, int port, RequestParams params, Class<T> type, String alias, EncodingTypes encoding, List<Header> headers) {
		ServiceResponse resp = get(url, port, params, encoding, headers);
		if (resp == null || resp.getStatusCode() != 200) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		JsonElement items = JsonParser.parseString(resp.getContentData().toString()).getAsJsonObject().get(alias);
		if (items != null && items.isJsonArray()) {
			Gson gson = new Gson();
			for (JsonElement item : items.getAsJsonArray()) {
				list.add(gson.fromJson(item, type));
			}
		}
		return list;
	}
}
