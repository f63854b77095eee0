/*
 * Wraps HttpURLConnection for three calls: a file download, a form POST, and a GET with a query
 * string. Each connection is opened by open(), either directly or through an HTTP proxy. encode()
 * builds the form or query text, readBody() reads the reply as UTF-8, and the short overloads pass
 * a null proxy host.
 */
package com.hp.hpl.helper.misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP calls over HttpURLConnection, directly or through an HTTP proxy. Failures are logged and
 * reported as false / null.
 */
public class WebServiceHelper {
	private static final Log log = LogFactory.getLog(WebServiceHelper.class);

	public static boolean download(String url, String localFilePath) {
		return download(url, localFilePath, null, 0);
	}

	/**
	 * Saves the body of an HTTP GET to localFilePath, creating its folder.
	 */
	public static boolean download(String url, String localFilePath, String proxyHost, int proxyPort) {
		try {
			// No timeouts are set here, so the connection uses the HttpURLConnection defaults.
			HttpURLConnection conn = open(url, proxyHost, proxyPort);
			File file = new File(localFilePath);
			file.getAbsoluteFile().getParentFile().mkdirs();
			// getInputStream throws IOException for an HTTP error status, so a 404 ends in false.
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			log.error(":::[download]fail to download " + url + " to " + localFilePath + ": " + e);
			return false;
		}
	}

	public static String postJsonRequest(String url, Map<String, String> params, int connectTimeout, int readTimeout) {
		return postJsonRequest(url, params, connectTimeout, readTimeout, null, 0);
	}

	/**
	 * POSTs params as a form and returns the response body, or null on failure.
	 */
	public static String postJsonRequest(String url, Map<String, String> params, int connectTimeout, int readTimeout,
			String proxyHost, int proxyPort) {
		try {
			HttpURLConnection conn = open(url, proxyHost, proxyPort);
			// Timeouts are in milliseconds; 0 means wait without limit.
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			// setDoOutput must come before getOutputStream, which otherwise refuses to give a
			// stream for the request body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(encode(params).getBytes(StandardCharsets.UTF_8));
			}
			// The reply is read as UTF-8 whatever charset the server names.
			return readBody(conn);
		} catch (IOException e) {
			log.error(":::[postJsonRequest]" + url + ": " + e);
			return null;
		}
	}

	public static String getJsonResponse(String url, Map<String, String> params, int connectTimeout, int readTimeout) {
		return getJsonResponse(url, params, connectTimeout, readTimeout, null, 0);
	}

	/**
	 * GETs url with params as the query string and returns the response body, or null on failure.
	 */
	public static String getJsonResponse(String url, Map<String, String> params, int connectTimeout, int readTimeout,
			String proxyHost, int proxyPort) {
		try {
			String query = encode(params);
			// No "?" is added for empty or null params; {q="a b"} gives url?q=a+b.
			HttpURLConnection conn = open(query.length() == 0 ? url : url + "?" + query, proxyHost, proxyPort);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			return readBody(conn);
		} catch (IOException e) {
			log.error(":::[getJsonResponse]" + url + ": " + e);
			return null;
		}
	}

	private static HttpURLConnection open(String url, String proxyHost, int proxyPort) throws IOException {
		// A null proxyHost means a direct connection, and proxyPort is then ignored.
		if (proxyHost == null) {
			return (HttpURLConnection) new URL(url).openConnection();
		}
		// The cast needs an http or https URL; any other scheme throws ClassCastException, which
		// the callers do not catch.
		return (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are URL-encoded as UTF-8, a null value gives "key=", and pairs
				// follow the map's iteration order: {a=1, b=null} gives a=1&b=.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			// Reads the whole body into memory before decoding it.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
