/*
 * Stand-in plumbing, not part of the SDK: one HTTPS server on this machine that plays the game's servers
 * and the outside services the SDK calls (the other stand-ins in this folder register their paths here).
 * The fixed hosts of the code (build/standin-hosts) reach it through the JVM's hosts file; it answers by
 * the request's Host header and path, with the self-signed certificate build/android.sh makes.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	private static HttpsServer server;
	private static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<String, HttpHandler>();

	private StandInServer() {}

	/** Answers requests to https://host/path... with the handler; starts the server on first use. */
	public static synchronized void serve(String host, String path, HttpHandler handler) throws IOException {
		if (server == null) start();
		handlers.put(host + path, handler);
	}

	private static void start() throws IOException {
		try {
			char[] pw = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.ip", "127.0.0.1"), 443), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext("/", StandInServer::dispatch);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String key = host + ex.getRequestURI().getPath();
		HttpHandler best = null;
		int bestLength = -1;
		for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
			if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
				best = e.getValue();
				bestLength = e.getKey().length();
			}
		}
		try {
			if (best == null) reply(ex, 404, "not found");
			else best.handle(ex);
		} catch (RuntimeException e) {
			reply(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** The query string's and a form body's parameters, decoded. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) parse(body(ex), map);
		return map;
	}

	private static void parse(String query, Map<String, String> map) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** The request body as UTF-8 text. */
	public static String body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Sends a UTF-8 text answer. */
	public static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
