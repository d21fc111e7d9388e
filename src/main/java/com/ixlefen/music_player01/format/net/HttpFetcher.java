/*
 * Performs blocking HTTP GET requests and returns the response body as text, with lines rejoined
 * by newlines. fetch first consults the StringCache when one is set, then parses the URL, runs the
 * request on a new client, reads the entity through readStream, and stores the body in the cache.
 * Unknown-host and socket failures become AppException, while other protocol or I/O errors are
 * printed and leave the result null. A response without an entity also returns null.
 */
package com.ixlefen.music_player01.format.net;

import com.ixlefen.music_player01.format.exception.AppException;
import com.ixlefen.music_player01.settings.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpFetcher extends App{
	
	private static StringCache cache = null;
	
	public HttpFetcher() {
		
	}

	/**
	 * The stream is closed here even when reading fails, and any text read before the failure is
	 * still returned.
	 */
	private static String readStream(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = in.readLine()) != null)
				sb.append(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static String fetch(String url) throws AppException {

		String result = null;

		if (cache != null) {
			result = cache.get(url);
			if (result != null) {
				log("Caller.doGet [cached] " + url);
				return result;
			}
		}

		HttpGet request = null;
		try {
			URI u = new URI(url);
			request = new HttpGet(u);
		} catch (URISyntaxException e2) {
			// A URL that fails URI parsing is retried with spaces replaced by '+'.
			String escapedUrl = url.replace(' ', '+');
			request = new HttpGet(escapedUrl);
			e2.printStackTrace();
		}
		HttpClient client = new DefaultHttpClient();

		try {

			HttpResponse response = null;
			try {
				response = client.execute(request);
			} catch (UnknownHostException e) {
				throw new AppException("Unable to access "
						+ e.getLocalizedMessage());
			} catch (SocketException e) {
				throw new AppException(e.getLocalizedMessage());
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = entity.getContent();
				result = readStream(inputStream);
				if (cache != null)
					cache.put(url, result);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The connection manager is shut down on every path, so each call's client is
			// discarded after use.
			client.getConnectionManager().shutdown();
		}
		log("Caller.doGet " + url);
		return result;
	}
}
