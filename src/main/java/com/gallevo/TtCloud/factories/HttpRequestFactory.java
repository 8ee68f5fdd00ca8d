/*
 * Keeps one HttpGet and one HttpPut per URI in static concurrent maps, so code elsewhere can look
 * up the request later by its URI. The create methods return the cached request unless it is
 * missing or aborted, in which case a new one replaces it. The get methods return only a cached
 * request that is not aborted, and null otherwise.
 */
package com.gallevo.TtCloud.factories;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;

public class HttpRequestFactory {

	public static ConcurrentHashMap<String,HttpGet> gets = new ConcurrentHashMap<String, HttpGet>();
	public static ConcurrentHashMap<String,HttpPut> puts = new ConcurrentHashMap<String, HttpPut>();

	public static HttpGet createHttpGet(String uri){
		HttpGet httpGet;
		// After abort, the next call for the same URI stores and returns a fresh request instead
		// of the aborted one.
		if(gets.containsKey(uri)==false||gets.get(uri).isAborted()){
			httpGet = new HttpGet(uri);
			gets.put(uri,httpGet);
		}else{
			httpGet = gets.get(uri);
		}
		return httpGet;
	}
	
	public static HttpPut createHttpPut(String uri){
		HttpPut httpPut;
		if(puts.containsKey(uri)==false||puts.get(uri).isAborted()){
			httpPut = new HttpPut(uri);
			puts.put(uri,httpPut);
		}else{
			httpPut = puts.get(uri);
		}
		return httpPut;
	}

	public static HttpGet getHttpGet(String uri){
		// Unlike createHttpGet, this never creates a request; null means nothing live is cached
		// for this URI.
		if(gets.containsKey(uri)&&gets.get(uri).isAborted()==false){
			return gets.get(uri);
		}else{
			return null;
		}
	}
	
	public static HttpPut getHttpPut(String uri){
		if(puts.containsKey(uri)&&puts.get(uri).isAborted()==false){
			return puts.get(uri);
		}else{
			return null;
		}
	}
	
}
