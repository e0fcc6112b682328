/*
 * Stand-in for WeChat's OAuth API (https://api.weixin.qq.com/sns/oauth2/..., called by IxvatraAuthPayUtils):
 * access_token trades an authorization code (single use, for the app) for an access token, open id and refresh
 * token; refresh_token gives a new access token for a refresh token it issued. authorize() plays the WeChat
 * app's consent, which hands the app a code. All state is in memory.
 */
package standins;

import com.ixvatra.xiaoyouauthpaysdk.utils.XY_Constants;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class WeChatOAuthApi {
	private static final String HOST = "api.weixin.qq.com";
	private static boolean started;
	private static final Map<String, String> openIds = new HashMap<String, String>();       // appid/user -> open id
	private static final Map<String, String[]> codes = new HashMap<String, String[]>();      // code -> {appid, open id}
	private static final Map<String, String[]> refreshes = new HashMap<String, String[]>();  // refresh token -> {appid, open id}

	private WeChatOAuthApi() {}

	public static synchronized void start() throws IOException {
		if (started) return;
		started = true;
		StandInServer.serve(HOST, "/sns/oauth2/access_token", WeChatOAuthApi::accessToken);
		StandInServer.serve(HOST, "/sns/oauth2/refresh_token", WeChatOAuthApi::refreshToken);
	}

	/** The user agrees in the WeChat app to sign in to the app: the code WeChat hands the app. */
	public static synchronized String authorize(String appId, String user) {
		String openId = openIds.computeIfAbsent(appId + "/" + user, k -> "o" + random());
		String code = random();
		codes.put(code, new String[] {appId, openId});
		return code;
	}

	private static void accessToken(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String[] grant;
		synchronized (WeChatOAuthApi.class) {
			grant = codes.remove(String.valueOf(p.get("code")));
		}
		if (grant == null || !grant[0].equals(p.get("appid")) || !"authorization_code".equals(p.get("grant_type"))) {
			error(ex, 40029, "invalid code");
		} else if (!XY_Constants.IXVATRA_WX_APPSECRET.equals(p.get("secret"))) { // the secret WeChat gave the app
			error(ex, 40125, "invalid appsecret");
		} else {
			String refresh = random();
			synchronized (WeChatOAuthApi.class) {
				refreshes.put(refresh, grant);
			}
			tokens(ex, grant, refresh);
		}
	}

	private static void refreshToken(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String[] grant;
		synchronized (WeChatOAuthApi.class) {
			grant = refreshes.get(String.valueOf(p.get("refresh_token")));
		}
		if (grant == null || !grant[0].equals(p.get("appid")) || !"refresh_token".equals(p.get("grant_type"))) {
			error(ex, 40030, "invalid refresh_token");
		} else {
			tokens(ex, grant, p.get("refresh_token"));
		}
	}

	private static void tokens(HttpExchange ex, String[] grant, String refresh) throws IOException {
		Map<String, Object> t = new HashMap<String, Object>();
		t.put("access_token", random());
		t.put("expires_in", 7200);
		t.put("refresh_token", refresh);
		t.put("openid", grant[1]);
		t.put("scope", "snsapi_userinfo");
		StandInServer.reply(ex, 200, new JSONObject(t).toString());
	}

	private static void error(HttpExchange ex, int code, String msg) throws IOException {
		StandInServer.reply(ex, 200, "{\"errcode\":" + code + ",\"errmsg\":\"" + msg + "\"}");
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
