/*
 * Performs plain HTTP GETs with Apache HttpClient and percent-encodes values. doRequest escapes a
 * few characters in the URL, sends the request with one timeout used for both connect and read,
 * and hands back a buffered body stream only on status 200. encodeArgument encodes a single
 * argument as UTF-8.
 */
package com.gallevo.TtCloud.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetUtil {

	public static InputStream doRequest(String url) throws ClientProtocolException, IOException, URISyntaxException{
		// Uses a default timeout of 3000 ms.
		return doRequest(url, 3000);
	}
	
	public static InputStream doRequest(String url, int timeOut) throws ClientProtocolException, IOException, URISyntaxException{
		InputStream in=null;
		URI u=null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
		
		//replace character
		String req=url.replaceAll(" ", "%20");
		req=req.replaceAll("\\[", "%5B");
		req=req.replaceAll("\\]", "%5D");
		req=req.replaceAll("\\{", "%7B");
		req=req.replaceAll("\\}", "%7D");
		req=req.replaceAll("\\(", "%28");
		req=req.replaceAll("\\)", "%29");
		req=req.replaceAll("\\$", "%24");
		req=req.replaceAll("\\#", "%23");
		u = new URI( req.trim() );
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpRequest = new HttpGet(u);
		HttpResponse response = httpClient.execute(httpRequest);
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			HttpEntity entity = response.getEntity();
			in = new BufferedInputStream(entity.getContent(), 4096);
		} else {
			// On any status other than 200, the connection manager is shut down and null is
			// returned, so callers must check for null. On 200, the caller owns the stream and
			// closes it.
			httpClient.getConnectionManager().shutdown();
		}
		return in;
	}

	/**
	 * Percent-encodes one command argument, so that '&', '%', '+', '#' or a space stay inside it
	 * and do not split or break the command.
	 */
	public static String encodeArgument(String value) throws UnsupportedEncodingException {
		// URLEncoder writes a space as '+', which is then turned into "%20". A literal '+' was
		// already encoded as "%2B", so it is not affected. For example, "a b+c" becomes
		// "a%20b%2Bc".
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
}
