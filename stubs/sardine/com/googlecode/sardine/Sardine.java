// Stand-in for the Sardine WebDAV client's API as this app calls it; hands the work on to com.github.sardine and httpclient.
// GET and PUT requests come from HttpRequestFactory under the URL the app passes, so that the app's cancel paths can abort them.
package com.googlecode.sardine;

import com.gallevo.TtCloud.factories.HttpRequestFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class Sardine {

	private final com.github.sardine.Sardine dav;
	private final HttpClient client;

	Sardine(String username, String password) {
		dav = com.github.sardine.SardineFactory.begin(username, password);
		HttpClientBuilder builder = HttpClientBuilder.create().setMaxConnPerRoute(8).setMaxConnTotal(16);
		if (username != null) {
			CredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			builder.setDefaultCredentialsProvider(credentials);
		}
		client = builder.build();
	}

	/** PROPFIND depth 1: the folder itself, then its children. */
	public List<DavResource> list(String url) throws IOException {
		List<DavResource> resources = new ArrayList<DavResource>();
		for (com.github.sardine.DavResource res : dav.list(url)) {
			resources.add(new DavResource(res.getPath(), String.valueOf(res.getContentLength()), res.getModified()));
		}
		return resources;
	}

	/** The body of the file at url; reading it to the end frees the connection. */
	public InputStream get(String url) throws IOException {
		HttpGet get = HttpRequestFactory.createHttpGet(url);
		HttpResponse response = client.execute(get);
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("GET " + url + ": " + response.getStatusLine());
		}
		if (response.getEntity() == null) {
			throw new IOException("GET " + url + ": no body");
		}
		return response.getEntity().getContent();
	}

	/** Sends the stream's bytes (chunked) as the file at url, then closes the stream. */
	public void put(String url, InputStream data) throws IOException {
		HttpPut put = HttpRequestFactory.createHttpPut(url);
		// With 100-continue the body is not sent before an auth challenge, so the request can be repeated.
		put.setConfig(RequestConfig.custom().setExpectContinueEnabled(true).build());
		put.setEntity(new InputStreamEntity(data, -1));
		try {
			HttpResponse response = client.execute(put);
			EntityUtils.consumeQuietly(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new IOException("PUT " + url + ": " + response.getStatusLine());
			}
		} finally {
			data.close();
		}
	}

	public void delete(String url) throws IOException {
		dav.delete(url);
	}

	public void createDirectory(String url) throws IOException {
		dav.createDirectory(url);
	}

	public void move(String sourceUrl, String destinationUrl) throws IOException {
		dav.move(sourceUrl, destinationUrl);
	}
}
