/*
 * Stand-in for the xiaoyou SDK's server (https://sdk.ixvatra.example/..., paths in XY_Constants, called by
 * com.ixvatra.xiaoyouauthpaysdk.utils.IxvatraAuthPayUtils): per game, accounts by mobile phone and password;
 * verification codes (six random digits, at most one a minute per phone by the device's clock, printed to its
 * log where an SMS would carry them); login, register, change password and validation of the tokens it issued, the request's and the
 * answer's `data` AES-encrypted as CryptAES does; the Alipay order signature (RSA with its own key pair) and
 * the WeChat unified order (a prepay id with the app's payment signature). All state is in memory.
 */
package standins;

import com.ixvatra.xiaoyouauthpaysdk.utils.XY_Constants;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class XiaoyouSdkServer {
	private static final String HOST = "sdk.ixvatra.example";
	private static final String WX_PARTNER_ID = "1600000001";
	private static final String WX_API_KEY = "d41f0c7b2a9e4e6f8b3c5a7d9e1f2a3b";
	private static final SecureRandom random = new SecureRandom();
	private static boolean started;
	private static KeyPair aliKey;
	private static int nextUserId = 10001;
	private static final Map<String, String[]> accounts = new HashMap<String, String[]>(); // game/phone -> {userid, password}
	private static final Map<String, String> codes = new HashMap<String, String>();        // game/phone -> code
	private static final Map<String, Long> codeTimes = new HashMap<String, Long>();         // game/phone -> sent at (device clock)
	private static final Map<String, String[]> tokens = new HashMap<String, String[]>();    // token -> {game/phone, deviceid}

	private XiaoyouSdkServer() {}

	public static synchronized void start() throws IOException {
		if (started) return;
		started = true;
		try {
			aliKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new IOException(e);
		}
		for (String api : new String[] {XY_Constants.IXVATRA_SERVER_API_LOGIN, XY_Constants.IXVATRA_SERVER_API_REGISTER,
				XY_Constants.IXVATRA_SERVER_API_GET_VERIFICATION, XY_Constants.IXVATRA_SERVER_API_CHANGE_PASSWORD,
				XY_Constants.IXVATRA_SERVER_API_VALIDATE}) {
			StandInServer.serve(HOST, "/" + api, ex -> account(ex, api));
		}
		StandInServer.serve(HOST, "/" + XY_Constants.IXVATRA_SERVER_API_ALI_SIGN, XiaoyouSdkServer::aliSign);
		StandInServer.serve(HOST, "/" + XY_Constants.IXVATRA_SERVER_API_WX_ORDER, XiaoyouSdkServer::wxOrder);
	}

	/** The last verification code "sent by SMS" to the phone for the game. */
	public static synchronized String smsCode(String gameId, String phone) {
		return codes.get(gameId + "/" + phone);
	}

	private static void account(HttpExchange ex, String api) throws IOException {
		String answer;
		try {
			JSONObject reply = new JSONObject();
			JSONObject request = new JSONObject(StandInServer.body(ex));
			JSONObject data = new JSONObject(aes(Cipher.DECRYPT_MODE, request.getString("data")));
			String err = handle(api, request.getString("gameid"), data, reply);
			answer = (err == null ? reply.put("result", "SUCCESS") : reply.put("result", "FAIL").put("errcode", err)).toString();
		} catch (Exception e) {
			answer = "{\"result\":\"FAIL\",\"errcode\":\"108\"}";
		}
		StandInServer.reply(ex, 200, answer);
	}

	/** Does the account request; returns the error code, or null after putting any answer data. */
	private static synchronized String handle(String api, String game, JSONObject data, JSONObject answer) throws Exception {
		if (api.equals(XY_Constants.IXVATRA_SERVER_API_VALIDATE)) {
			String[] session = tokens.get(data.getString("token"));
			if (session == null || !session[0].startsWith(game + "/")) return "104";
			if (!session[1].equals(data.optString("deviceid"))) return "109";
			answer.put("data", aes(Cipher.ENCRYPT_MODE, new JSONObject().put("userid", accounts.get(session[0])[0])
					.put("token", data.getString("token")).toString()));
			return null;
		}
		String key = game + "/" + data.getString("mobilephone");
		String[] account = accounts.get(key);
		if (api.equals(XY_Constants.IXVATRA_SERVER_API_GET_VERIFICATION)) {
			Long sent = codeTimes.get(key);
			if (sent != null && SystemClock.elapsedRealtime() - sent < 60000) return "108";
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(key, code);
			codeTimes.put(key, SystemClock.elapsedRealtime());
			System.out.println("[XiaoyouSdkServer] SMS to " + data.getString("mobilephone") + ": verification code " + code);
			return null;
		}
		if (api.equals(XY_Constants.IXVATRA_SERVER_API_REGISTER)) {
			if (account != null) return "102";
			if (!data.getString("verifycode").equals(codes.remove(key))) return "104";
			account = new String[] {String.valueOf(nextUserId++), data.getString("userpwd")};
			accounts.put(key, account);
		} else if (account == null) {
			return "107";
		} else if (api.equals(XY_Constants.IXVATRA_SERVER_API_CHANGE_PASSWORD)) {
			if (!data.getString("verifycode").equals(codes.remove(key))) return "104";
			account[1] = data.getString("userpwd");
			return null;
		} else if (!account[1].equals(data.getString("userpwd"))) {
			return "105";
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, new String[] {key, data.optString("deviceid")});
		answer.put("data", aes(Cipher.ENCRYPT_MODE, new JSONObject().put("userid", account[0]).put("token", token).toString()));
		return null;
	}

	/** Signs the order text the SDK builds from the parameters: key="value" pairs sorted by key, joined by &. */
	private static void aliSign(HttpExchange ex) throws IOException {
		try {
			JSONObject params = new JSONObject(StandInServer.body(ex));
			TreeMap<String, String> sorted = new TreeMap<String, String>();
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				String k = keys.next();
				sorted.put(k, params.getString(k));
			}
			StringBuilder order = new StringBuilder();
			for (Map.Entry<String, String> e : sorted.entrySet()) {
				order.append(order.length() > 0 ? "&" : "").append(e.getKey()).append("=\"").append(e.getValue()).append('"');
			}
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(aliKey.getPrivate());
			rsa.update(order.toString().getBytes(StandardCharsets.UTF_8));
			StandInServer.reply(ex, 200, new JSONObject().put("sign", Base64.getEncoder().encodeToString(rsa.sign())).toString());
		} catch (Exception e) {
			StandInServer.reply(ex, 400, String.valueOf(e));
		}
	}

	/** Places the order (price in yuan) and answers the app's payment request fields, signed as WeChat checks them. */
	private static void wxOrder(HttpExchange ex) throws IOException {
		JSONObject answer;
		try {
			JSONObject order = new JSONObject(StandInServer.body(ex));
			int fen = new BigDecimal(order.getString("total_fee")).movePointRight(2).intValueExact();
			if (fen <= 0 || order.getString("out_trade_no").isEmpty()) throw new IllegalArgumentException();
			TreeMap<String, String> req = new TreeMap<String, String>();
			req.put("appid", order.getString("appid"));
			req.put("partnerid", WX_PARTNER_ID);
			req.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
			req.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
			req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			req.put("package", "Sign=WXPay");
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : req.entrySet()) text.append(e.getKey()).append('=').append(e.getValue()).append('&');
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.append("key=").append(WX_API_KEY).toString().getBytes(StandardCharsets.UTF_8));
			req.put("sign", String.format("%032X", new BigInteger(1, md5)));
			System.out.println("[XiaoyouSdkServer] WeChat order " + order.getString("out_trade_no") + " (" + fen + " fen): " + req.get("prepayid"));
			answer = new JSONObject(req);
		} catch (Exception e) {
			answer = new JSONObject(Map.of("retcode", "-1", "retmsg", "invalid order"));
		}
		StandInServer.reply(ex, 200, answer.toString());
	}

	private static String aes(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(XY_Constants.IXVATRA_ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
