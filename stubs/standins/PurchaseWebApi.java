/*
 * Stand-in for the game's purchase WebAPI (https://purchase.game.example/purchase, the purchaseURL the game
 * passes to BillingUtilV3.setup), not part of the SDK. It checks the store receipt against its signature with
 * the game's public key and registers each receipt once (by order id), answering receipt_result_code and
 * receipt_result[].result_code: 20001 bad receipt or signature; 10002 no user id or token; 40001 already
 * registered; 0 registered now.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseWebApi {
	private static final Set<String> registered = ConcurrentHashMap.newKeySet();
	private static volatile String publicKey;

	private PurchaseWebApi() {}

	/** Serves the WebAPI, checking signatures with the game's public key (Base64 X.509). */
	public static synchronized void start(String base64PublicKey) throws IOException {
		if (publicKey == null) StandInServer.serve("purchase.game.example", "/purchase", PurchaseWebApi::handle);
		publicKey = base64PublicKey;
	}

	private static void handle(HttpExchange ex) throws IOException {
		// Read as BillingUtilV3 writes it: fields as written, only the signature URL-encoded, and the
		// receipt JSON, unencoded, the rest of the body.
		String body = StandInServer.body(ex);
		int at = body.indexOf("&receipt_data=");
		String receipt = at < 0 ? null : body.substring(at + "&receipt_data=".length());
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : (at < 0 ? body : body.substring(0, at)).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		JSONObject answer = new JSONObject();
		try {
			if (receipt == null || !verify(receipt, p.get("signature"))) {
				answer.put("receipt_result_code", 20001);
			} else {
				JSONObject r = new JSONObject(receipt);
				int code;
				if (isEmpty(p.get("galnenia_id")) || isEmpty(p.get("galnenia_token"))) code = 10002;
				else if (!registered.add(r.getString("orderId"))) code = 40001;
				else code = 0;
				answer.put("receipt_result_code", 0).put("receipt_result", new JSONArray().put(new JSONObject()
						.put("result_code", code).put("order_id", r.getString("orderId")).put("product_id", r.getString("productId"))));
			}
		} catch (JSONException e) {
			answer = new JSONObject(Map.of("receipt_result_code", 20001));
		}
		StandInServer.reply(ex, 200, answer.toString());
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static boolean verify(String data, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))));
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.getMimeDecoder().decode(URLDecoder.decode(String.valueOf(signature), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return false;
		}
	}
}
