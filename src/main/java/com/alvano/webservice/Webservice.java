/*
 * Static helpers that fetch a server reply as a string. webServiceCall opens the URL stream
 * directly and decodes it with convertStreamToString. Get_response sends an HTTP POST with an
 * empty form body through DefaultHttpClient. Send_message hands a key-value map to
 * HttpRequest.doPost. Failures are printed or logged rather than thrown, and the caller gets null
 * or an empty string.
 */
package com.alvano.webservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

public class Webservice {
	/*WebService Handler
	 * This class returns the response in the string format to all request from the server*/
public static String webServiceCall(String data,String msg) throws IOException {
	// Stays null if parsing the URL, opening it or reading it fails, because every exception is
	// caught and only printed.
	String response=null;
	try{
		URL url=new URL(data);
		System.out.println("------------------start----------------"+msg+" response--------------------------------");
Log.e("", "URL : "+url);
	    // getByteStream returns the stream that was just opened, so convertStreamToString reads
	    // and closes it.
	    InputSource inSrc = new InputSource(url.openStream());
		response=convertStreamToString(inSrc.getByteStream());
		Log.e("", "RESPONSE : "+response);
		
		System.out.println("-------------------end------------------"+msg+" response--------------------------------");
		
	}catch (Exception e) {
		e.printStackTrace();
	}
	return response;
}


/**
 * Decodes the stream as UTF-8 in 1024-char chunks; a null stream yields an empty string rather
 * than an exception.
 */
public static String convertStreamToString(InputStream is) throws IOException {
    if (is != null) {
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally releases the stream even when a read fails, while that exception
            // still propagates to the caller.
            is.close();
        }
        return writer.toString();
    } else {        
        return "";
    }
}

/*
 * This is a Http Post service call. 
 * Pass the string request url and get the response in the string format
 * 
 * */
public static String Get_response(String url) {
	HttpClient client = new DefaultHttpClient();

	String getResponseBody = null;
	try {
		// Only spaces are escaped, so "a b" becomes "a%20b"; any other illegal character raises
		// URISyntaxException and the method returns null.
		URI myuri = new URI(url.replace(" ", "%20"));
		Log.e("my webservice", "My webservice : "+myuri);
		HttpPost request = new HttpPost(myuri);

		try {
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(3);
			// The parameter list is empty, so the POST body is an empty form; the capacity of 3
			// only presizes the list.
			request.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = client.execute(request);
			getResponseBody = EntityUtils.toString(response.getEntity(),
					HTTP.UTF_8);
			System.out.println("get response : "+getResponseBody);

		} catch (ClientProtocolException e) {
			Log.e("Error : ", "Client Protocol exception");
		} catch (IOException e) {
			Log.e("Error : ", "IO Exception");
		}
	} catch (URISyntaxException e1) {
		e1.printStackTrace();
	}
	// This is null when the URI is invalid or the request fails, since those errors are logged,
	// not thrown.
	return getResponseBody;
}

public static String Send_message(HashMap<String, String> send_value, String Link) 
{
    HttpRequest httpRequest = new HttpRequest();
  // Starts as "" so a failed doPost returns an empty string instead of null, unlike the other two
  // calls.
  String json = "";
        try {
			json = httpRequest.doPost(Link, send_value);
		} catch (Exception e) {
			e.printStackTrace();
		}   
        
        return json;
}

}
