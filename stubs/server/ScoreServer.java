/*
 * Stand-in for the outside score server (scores.example, /game/score.jsp) and treasure server
 * (treasure.example, /upload.jsp) the game talks to. Written from the game's request building and
 * parsing (GameCanvas score upload, buildRequest, parseResult, parseRanking); uses only the JDK's
 * com.sun.net.httpserver. The game reaches it as its HTTP proxy (-Dhttp.request.proxy=host:port,
 * see http.HttpRequest), so requests arrive in absolute form and are routed by path only.
 *
 * Run: java -cp target/classes server.ScoreServer [port]   (port also from -Dscore.server.port,
 * default 8480). Listens on 127.0.0.1 only. Scores are kept in memory until it stops.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	public static final int DEFAULT_PORT = 8480;

	/** The score screen draws three ranking rows (GameCanvas drawScoreUpload, sub-state 2). */
	private static final int RANKING_ROWS = 3;

	/** Best score per phone number, per product id. */
	private static final Map<String, Map<String, Integer>> BEST = new HashMap<String, Map<String, Integer>>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0]
				: System.getProperty("score.server.port", String.valueOf(DEFAULT_PORT)));
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					route(ex);
				} catch (RuntimeException e) {
					reply(ex, 500, "server error: " + e + "\n");
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		System.out.println("ScoreServer listening on http://127.0.0.1:" + server.getAddress().getPort()
				+ " (start the game with -Dhttp.request.proxy=127.0.0.1:" + server.getAddress().getPort() + ")");
	}

	private static void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if ("/game/score.jsp".equals(path)) {
			if (!"GET".equals(method)) {
				reply(ex, 405, "use GET\n");
			} else {
				score(ex);
			}
		} else if ("/upload.jsp".equals(path)) {
			if (!"POST".equals(method)) {
				reply(ex, 405, "use POST\n");
			} else {
				treasure(ex);
			}
		} else {
			reply(ex, 404, "no such page: " + path + "\n");
		}
	}

	/**
	 * GET /game/score.jsp?cellnum=<11 digits>&&productid=<id>&&score=<n>. Keeps the best score of
	 * that phone number and answers the top rows first, then this player's stored best (iscore),
	 * rank (1 + players with a higher best) and the number of rows listed (cnt).
	 */
	private static void score(HttpExchange ex) throws IOException {
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		String phone = q.get("cellnum");
		String product = q.get("productid");
		String scoreText = q.get("score");
		if (!isPhone(phone) || product == null || product.length() == 0 || !isNumber(scoreText)) {
			reply(ex, 400, "need cellnum=<11 digits>, productid and score=<non-negative number>\n");
			return;
		}
		int score;
		try {
			score = Integer.parseInt(scoreText);
		} catch (NumberFormatException e) {
			reply(ex, 400, "score out of range\n");
			return;
		}
		StringBuffer out = new StringBuffer();
		int best;
		int rank = 1;
		synchronized (BEST) {
			Map<String, Integer> table = BEST.get(product);
			if (table == null) {
				table = new HashMap<String, Integer>();
				BEST.put(product, table);
			}
			Integer old = table.get(phone);
			best = (old == null || score > old.intValue()) ? score : old.intValue();
			table.put(phone, Integer.valueOf(best));

			List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(table.entrySet());
			Collections.sort(rows, new Comparator<Map.Entry<String, Integer>>() {
				public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
					int c = b.getValue().compareTo(a.getValue());
					return c != 0 ? c : a.getKey().compareTo(b.getKey());
				}
			});
			for (Map.Entry<String, Integer> row : rows) {
				if (row.getValue().intValue() > best) {
					rank++;
				}
			}
			int listed = Math.min(RANKING_ROWS, rows.size());
			for (int i = 0; i < listed; i++) {
				out.append("<cellnum>").append(rows.get(i).getKey()).append("</cellnum>");
				out.append("<score>").append(rows.get(i).getValue()).append("</score>");
			}
			out.append("<iscore>").append(best).append("</iscore>");
			out.append("<rank>").append(rank).append("</rank>");
			out.append("<cnt>").append(listed).append("</cnt>");
		}
		System.out.println("score " + phone + " product " + product + " sent " + score
				+ " best " + best + " rank " + rank);
		reply(ex, 200, out.toString());
	}

	/**
	 * POST /upload.jsp with body request=<pid>..</pid><m>phone</m><treasure>a,b,c,d,</treasure>.
	 * Answers <ret>0</ret> when well formed; otherwise 1 = no request= body, 2 = empty pid,
	 * 3 = phone not 11 digits, 4 = treasure not a comma-separated list of numbers. The game treats
	 * every value but 0 as a failure.
	 */
	private static void treasure(HttpExchange ex) throws IOException {
		String body = readBody(ex).trim();
		int ret = 0;
		String pid = between(body, "<pid>", "</pid>");
		String phone = between(body, "<m>", "</m>");
		String list = between(body, "<treasure>", "</treasure>");
		if (!body.startsWith("request=")) {
			ret = 1;
		} else if (pid == null || pid.trim().length() == 0) {
			ret = 2;
		} else if (!isPhone(phone)) {
			ret = 3;
		} else if (!isNumberList(list)) {
			ret = 4;
		}
		System.out.println("treasure pid " + pid + " phone " + phone + " list " + list + " ret " + ret);
		reply(ex, 200, "<ret>" + ret + "</ret>");
	}

	private static boolean isPhone(String s) {
		return s != null && s.length() == 11 && isNumber(s);
	}

	private static boolean isNumber(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** "1,0,2," or "1,0,2": at least one number, commas between, one trailing comma allowed. */
	private static boolean isNumberList(String s) {
		if (s == null) {
			return false;
		}
		String t = s.endsWith(",") ? s.substring(0, s.length() - 1) : s;
		String[] parts = t.split(",", -1);
		for (int i = 0; i < parts.length; i++) {
			if (!isNumber(parts[i])) {
				return false;
			}
		}
		return true;
	}

	private static String between(String text, String open, String close) {
		int start = text.indexOf(open);
		if (start < 0) {
			return null;
		}
		start += open.length();
		int end = text.indexOf(close, start);
		return end < 0 ? null : text.substring(start, end);
	}

	/** Splits on '&', so the game's "&&" separators only give empty pieces, which are skipped. */
	private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		String[] pairs = raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0) {
				continue;
			}
			int eq = pairs[i].indexOf('=');
			String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
			String value = eq < 0 ? "" : pairs[i].substring(eq + 1);
			try {
				q.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException e) {
				q.put(name, value);
			}
		}
		return q;
	}

	private static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		return buf.toString("UTF-8");
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
