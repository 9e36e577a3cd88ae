/*
 * Sends a form POST through the Apache HTTP client and returns the reply body as text, blocking
 * until the reply arrives.
 */
package com.alvano.webservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	/**
	 * Posts the params as a UTF-8 form and returns the reply's body. Throws when the request
	 * fails.
	 */
	public String doPost(String url, HashMap<String, String> params)
			throws IOException {
		// The field order in the body follows the HashMap's iteration order, so search=jeans and
		// userlocation=2 may go out in either order.
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
		// A new client is made for each call, and the status is never read, so any reply that has
		// a body gives that body back as the result.
		HttpResponse response = new DefaultHttpClient().execute(request);
		return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
	}
}
