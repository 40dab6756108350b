package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * HttpFetcher's two tries: a failed try flips between direct and proxy, the choice that worked
 * becomes GameCanvas.proxyEnabled and is saved in the NETPROXY store; two failures give no body
 * and a negative result, leaving the setting alone. Run against the stubs' ScoreServer and a
 * closed port.
 */
public class HttpFetcherTest {

	@Test
	public void failedTryFlipsProxyAndWorkingChoiceIsSaved() throws Exception {
		Game.start();
		int live = Game.startScoreServer();
		int closed = Game.freePort();

		// Saved "direct", but the host only resolves through the proxy: the second try, by proxy,
		// answers and "proxy" is saved.
		GameCanvas.proxyEnabled = false;
		System.setProperty("http.request.proxy", "127.0.0.1:" + live);
		HttpFetcher f = fetch("http://scores.example/game/score.jsp?cellnum=02000000009&&productid=48&&score=5", 7);
		assertEquals(7, f.getResult());
		assertTrue(f.getBody(), f.getBody().contains("<iscore>5</iscore>"));
		assertTrue(GameCanvas.proxyEnabled);
		assertEquals(1, savedProxyFlag());

		// Saved "proxy", but the proxy is down: the second try, direct, answers and "direct" is saved.
		System.setProperty("http.request.proxy", "127.0.0.1:" + closed);
		f = fetch("http://127.0.0.1:" + live + "/game/score.jsp?cellnum=02000000009&&productid=48&&score=9", 2);
		assertEquals(2, f.getResult());
		assertTrue(f.getBody(), f.getBody().contains("<iscore>9</iscore>"));
		assertFalse(GameCanvas.proxyEnabled);
		assertEquals(0, savedProxyFlag());

		// Both ways fail: no body, the code negated, the setting neither flipped nor saved.
		f = fetch("http://127.0.0.1:" + closed + "/game/score.jsp?cellnum=02000000009&&productid=48&&score=1", 3);
		assertEquals(-3, f.getResult());
		assertNull(f.getBody());
		assertFalse(GameCanvas.proxyEnabled);
		assertEquals(0, savedProxyFlag());
	}

	private static HttpFetcher fetch(String url, int code) throws Exception {
		final HttpFetcher f = new HttpFetcher(main.Main.screen, url);
		f.fetchAsync(code);
		Game.waitFor("an answer from " + url, new Game.Check() { public boolean ok() { return f.getResult() != 0; } }, 20000);
		return f;
	}


	private static int savedProxyFlag() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("NETPROXY", false);
		try {
			assertEquals(1, rs.getNumRecords());
			return rs.getRecord(1)[0];
		} finally {
			rs.closeRecordStore();
		}
	}
}
