/*
 * Stand-in for the game's auth/login service that GalneniaAuth calls (login-service.example and
 * api.game-auth.example): /_ah/login trades a Google auth token for a session cookie, /authcreate gives
 * that session a new app token, /checkAuth answers "true" for an app token it issued that hasn't expired,
 * /getAsoid answers the user ID kept for an app token. State is in memory. A user is one Google account: whoever
 * plays Google's side records the account each Google token was issued for (issuedGoogleToken), and a token
 * with no such account, or one that has gone stale, is refused.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GameAuthServer {
	private static final long TOKEN_LIFE_MILLIS = 24L * 60 * 60 * 1000;
	private static boolean started;
	private static final AtomicInteger nextId = new AtomicInteger(100001);
	private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>(); // Google token -> account
	private static final Map<String, String> userIds = new ConcurrentHashMap<String, String>();  // account -> ID
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>(); // cookie value -> ID
	private static final Map<String, String> tokenIds = new ConcurrentHashMap<String, String>(); // app token -> ID
	private static final Map<String, Long> expiries = new ConcurrentHashMap<String, Long>();     // app token -> end
	private static final Set<String> staleGoogleTokens = ConcurrentHashMap.newKeySet();

	private GameAuthServer() {}

	public static synchronized void start() throws IOException {
		if (started) return;
		started = true;
		StandInServer.serve("login-service.example", "/_ah/login", GameAuthServer::login);
		StandInServer.serve("login-service.example", "/authcreate", GameAuthServer::authCreate);
		StandInServer.serve("api.game-auth.example", "/checkAuth", GameAuthServer::checkAuth);
		StandInServer.serve("api.game-auth.example", "/getAsoid", GameAuthServer::getAsoid);
	}

	/** Ends an app token's validity now, as time would. */
	public static void expire(String token) {
		if (expiries.containsKey(token)) expiries.put(token, 0L);
	}

	/** Records the Google account that Google issued a Google auth token for. */
	public static void issuedGoogleToken(String googleToken, String accountName) {
		accounts.put(googleToken, accountName);
	}

	/** Refuses a Google auth token from now on, as Google does once it has gone stale. */
	public static void staleGoogleToken(String googleToken) {
		staleGoogleTokens.add(googleToken);
	}

	private static void login(HttpExchange ex) throws IOException {
		String auth = StandInServer.params(ex).get("auth");
		String account = auth == null ? null : accounts.get(auth);
		if (account == null || staleGoogleTokens.contains(auth)) {
			StandInServer.reply(ex, 401, "no auth token");
			return;
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, userIds.computeIfAbsent(account, k -> String.valueOf(nextId.getAndIncrement())));
		ex.getResponseHeaders().add("Set-Cookie", "SACSID=" + session + "; Path=/; Secure");
		StandInServer.reply(ex, 200, "logged in");
	}

	private static void authCreate(HttpExchange ex) throws IOException {
		String id = null;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
			if (cookie.startsWith("SACSID=") || cookie.startsWith("ACSID=")) {
				id = sessions.get(cookie.substring(cookie.indexOf('=') + 1));
			}
		}
		if (id == null) {
			StandInServer.reply(ex, 401, "not logged in");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokenIds.put(token, id);
		expiries.put(token, System.currentTimeMillis() + TOKEN_LIFE_MILLIS);
		StandInServer.reply(ex, 200, token);
	}

	private static void checkAuth(HttpExchange ex) throws IOException {
		Long end = expiries.get(String.valueOf(StandInServer.params(ex).get("at")));
		StandInServer.reply(ex, 200, String.valueOf(end != null && end > System.currentTimeMillis()));
	}

	private static void getAsoid(HttpExchange ex) throws IOException {
		String id = tokenIds.get(String.valueOf(StandInServer.params(ex).get("at")));
		if (id == null) StandInServer.reply(ex, 404, "unknown token");
		else StandInServer.reply(ex, 200, id);
	}
}
