/*
 * Stand-in for the outside HTTP helper library (package http, class HttpRequest) that the game
 * was built against. Written from its callers only: view.HttpFetcher (the two constructors,
 * execute, nextRequest, setOrigin) and GameCanvas parseResult / parseRanking (extractBetween).
 * It does real HTTP with java.net.HttpURLConnection and has only the members those callers use.
 *
 * useProxy == true sends the request through the HTTP proxy named by the system property
 * http.request.proxy, written host:port (for example -Dhttp.request.proxy=127.0.0.1:8480).
 * useProxy == false goes to the URL as written, with no proxy at all.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class HttpRequest {

	/** System property holding the proxy used when useProxy is true, as host:port. */
	public static final String PROXY_PROPERTY = "http.request.proxy";

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final String url;
	private final byte[] postBody;     // null for GET

	public HttpRequest(String url) {
		this(url, null);
	}

	public HttpRequest(String url, byte[] postBody) {
		this.url = url;
		this.postBody = postBody;
	}

	/**
	 * Sends the request (POST when it has a body, else GET) and returns the response body.
	 * Throws when the request cannot be made, on a status outside 2xx, and when useProxy is set
	 * but no proxy is configured.
	 */
	public static String execute(HttpRequest req, boolean useProxy) throws IOException {
		Proxy proxy = useProxy ? configuredProxy() : Proxy.NO_PROXY;
		URLConnection opened = new URL(req.url).openConnection(proxy);
		if (!(opened instanceof HttpURLConnection)) {
			throw new IOException("not an http URL: " + req.url);
		}
		HttpURLConnection conn = (HttpURLConnection) opened;
		try {
			conn.setUseCaches(false);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			if (req.postBody != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(req.postBody.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(req.postBody);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + req.url);
			}
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The follow-up request a response calls for. The responses of these servers call for
	 * nothing more, so this is always null.
	 */
	public static HttpRequest nextRequest(HttpRequest current, String response, int unused,
			boolean useProxy) {
		return null;
	}

	/** Marks this request as a follow-up of origin. nextRequest makes none, so nothing is kept. */
	public void setOrigin(HttpRequest origin) {
	}

	/**
	 * The text between the first open tag and the next close tag after it; "" when either tag is
	 * missing, so callers never get null (Integer.parseInt("") still throws NumberFormatException).
	 */
	public static String extractBetween(String text, String open, String close) {
		if (text == null) {
			return "";
		}
		int start = text.indexOf(open);
		if (start < 0) {
			return "";
		}
		start += open.length();
		int end = text.indexOf(close, start);
		if (end < 0) {
			return "";
		}
		return text.substring(start, end);
	}

	private static Proxy configuredProxy() throws IOException {
		String setting = System.getProperty(PROXY_PROPERTY);
		if (setting == null || setting.trim().length() == 0) {
			throw new IOException("no proxy configured; set -D" + PROXY_PROPERTY + "=host:port");
		}
		setting = setting.trim();
		int colon = setting.lastIndexOf(':');
		int port = -1;
		if (colon > 0) {
			try {
				port = Integer.parseInt(setting.substring(colon + 1));
			} catch (NumberFormatException e) {
				port = -1;
			}
		}
		if (port < 1 || port > 65535) {
			throw new IOException(PROXY_PROPERTY + " must be host:port, got " + setting);
		}
		return new Proxy(Proxy.Type.HTTP,
				InetSocketAddress.createUnresolved(setting.substring(0, colon), port));
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		return buf.toString("UTF-8");
	}
}
