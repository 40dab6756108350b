/*
 * Runs one HTTP request chain on a background thread for the caller to poll. fetchAsync resets
 * state and starts the thread unless the code is 0. run sends a POST when a body was set, and
 * getResult gives 0 until done, then the code on success or its negation on failure.
 */
package view;

import http.HttpRequest;

final class HttpFetcher implements Runnable {

	public int resultCode;
	public int result;
	public String url = null;
	/**
	 * Volatile and written last in run, so a poller that sees it true also sees result and body.
	 */
	private volatile boolean done;
	private byte[] postBody = null;
	private String body = null;

	public HttpFetcher(GameCanvas ref, String url) {
		this.url = url;

	}

	public final void setPostBody(byte[] pb) {
		this.postBody = pb;
	}

	public final void fetchAsync(int code) {
		resultCode = code;
		done = false;
		result = 0;
		if(code != 0) {
			new Thread(this).start();
		}
	}

	public final int getResult() {
		if(!done) {
			return 0;
		}
		return result;
	}

	public final String getBody() {
		return body;
	}

	/**
	 * Follows nextRequest until it returns null and returns the last response. Each exception
	 * flips the proxy choice and restarts from req, at most twice; a null response stops at once.
	 * A differing choice that worked is saved.
	 */
	public final String fetchWithRetry(HttpRequest req, boolean isStart) {
		HttpRequest current = req;
		String rawResponse = null;
		boolean useProxy = GameCanvas.proxyEnabled;

		int attempt = 0;
		while(attempt < 2 && current != null) {
			try {
				rawResponse = HttpRequest.execute(current, useProxy);
			} catch(Exception error) {
				// switch endpoint if request completely fails
				attempt++;
				useProxy = !useProxy;
				current = req;
				continue;
			}
			if(rawResponse == null) {
				break;
			}
			// persist whichever endpoint worked
			if(useProxy != GameCanvas.proxyEnabled) {
				GameCanvas.proxyEnabled = useProxy;
				GameCanvas.saveSettings();
			}
			current = HttpRequest.nextRequest(current, rawResponse, -1, useProxy);
			if(current != null) {
				current.setOrigin(req);
			}
			try {
				Thread.sleep(100);
			} catch(Exception ignored) {
			}
			System.gc();
		}
		return rawResponse;
	}

	public void run() {
		HttpRequest req = null;
		if(postBody != null) {
			req = new HttpRequest(url, postBody);
		} else {
			req = new HttpRequest(url);
		}
		body = fetchWithRetry(req, true);
		result = (body != null) ? resultCode : -resultCode;
		done = true;
	}
}
