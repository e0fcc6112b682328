package com.android.vending.billingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.PurchaseWebApi;
import standins.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilV3Test {
	/**
	 * Two RSA pairs: KEYS signs purchases the helper trusts, OTHER signs ones it must refuse,
	 * since its public key is never handed out.
	 */
	private static final KeyPair KEYS = keys(), OTHER = keys();
	private static final String KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

	/**
	 * Every result batch the helper reports through its listener, in arrival order.
	 */
	private final List<JSONArray> responses = new CopyOnWriteArrayList<JSONArray>();
	private final BillingUtilV3 billing = new BillingUtilV3();
	private Activity activity;
	private StoreBillingService store;

	private static KeyPair keys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static StoreBillingService catalog(StoreBillingService s) {
		// Two products: gem as a one-time item priced in USD and vip as a subscription in EUR,
		// which the price checks in d23 read back.
		return s.addProduct("gem", "inapp", "1.99", "USD").addProduct("vip", "subs", "4.5", "EUR");
	}

	/** The store made paid by the test: it signs purchases with the given key pair. */
	private static StoreBillingService paidStore(final KeyPair keys) {
		return catalog(new StoreBillingService(RuntimeEnvironment.getApplication()) {
			@Override protected String sign(String json) {
				try {
					// SHA1withRSA over the UTF-8 JSON; the passing paid tests show the helper
					// verifies this same pairing.
					Signature s = Signature.getInstance("SHA1withRSA");
					s.initSign(keys.getPrivate());
					s.update(json.getBytes(StandardCharsets.UTF_8));
					return Base64.getEncoder().encodeToString(s.sign());
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
	}

	/** Binds the store, sets up the game's billing as a game does, and creates it. */
	private void create(StoreBillingService s, String galneniaId, Inventory[] inventory) throws Exception {
		PurchaseWebApi.start(KEY);
		activity = Robolectric.setupActivity(Activity.class);
		store = s;
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), store);
		setup(galneniaId);
		// Wraps the inventory listener to capture what the query returned while still passing it
		// on to the original.
		if (inventory != null) {
			final IabHelper.QueryInventoryFinishedListener got = billing.mGotInventoryListener;
			billing.mGotInventoryListener = (r, inv) -> { inventory[0] = inv; got.onQueryInventoryFinished(r, inv); };
		}
		// create returns at once; the setup and inventory query go on in the background, hence the
		// awaits in the tests.
		assertTrue(billing.create(activity, KEY, new String[] {"gem"}, new String[] {"vip"}));
	}

	private void setup(String galneniaId) {
		// URL and token stay the same on every call; only the user id changes, and an empty one
		// means no user.
		billing.setup(activity, responses::add, galneniaId, "token", "android", "google", "https://purchase.game.example/purchase");
	}

	/** Buys gem through the game once setup is done; the store's buy screen runs and its result comes back. */
	private void buy() throws Exception {
		// purchase is retried on each looper turn until it returns true, for at most 500 turns.
		await(500, () -> billing.purchase("gem", "inapp", "lvl+5&bonus=1"));
		Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
		// store.buy completes the captured buy screen and yields the data intent handed back to
		// the helper.
		assertTrue(billing.onActivityResult(10001, Activity.RESULT_OK, store.buy(screen)));
	}

	/** Runs the main looper until done, for at most n turns of 10 ms. */
	private static void await(int n, BooleanSupplier done) throws InterruptedException {
		// Each turn checks done first, so a condition already true costs no idling; with done
		// always false this simply waits n turns for background work.
		for (int i = 0; i < n && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private int owned() {
		// Counts one-time purchases the store still holds, that is, bought and not yet consumed.
		return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	private int resultCode() throws Exception {
		// Result code of the first receipt in the first reported batch; 0 goes with acceptance in
		// these tests.
		return responses.get(0).getJSONObject(0).getJSONArray("receipt_result").getJSONObject(0).getInt("result_code");
	}

	@Test
	public void d23_setupReadsPricesAndRetriesOwnedPurchase() throws Exception {
		StoreBillingService s = paidStore(KEYS);
		// A purchase made before the helper exists, which setup must find, send to the server and
		// consume.
		PendingIntent earlier = s.getBuyIntent(3, "com.ixvatra.izanagi", "gem", "inapp", "p").getParcelable("BUY_INTENT");
		s.buy(shadowOf(earlier).getSavedIntent());
		Inventory[] inventory = new Inventory[1];
		create(s, "u1", inventory);
		// owned reaching 0 shows the earlier purchase was sent and consumed without any buy call.
		await(500, () -> owned() == 0);
		assertEquals("1.99", inventory[0].getSkuDetails("gem").getPrice());
		assertEquals("USD", inventory[0].getSkuDetails("gem").getPriceCurency());
		assertEquals("EUR", inventory[0].getSkuDetails("vip").getPriceCurency());
		assertEquals(1, responses.size());
		assertEquals(0, resultCode());
	}

	@Test
	public void d24_unpaidFlowEndsWithNoPurchaseSent() throws Exception {
		create(catalog(new StoreBillingService(RuntimeEnvironment.getApplication())), "u1", null);
		buy();
		// Nothing to wait for: 150 idle turns give any background send time to happen before the
		// test checks that none did.
		await(150, () -> false);
		assertEquals(0, owned());
		assertTrue(responses.isEmpty());
	}

	@Test
	public void d24_paidPurchaseConsumedOnlyWhenAccepted() throws Exception {
		// An empty user id gets the receipt rejected, so the purchase stays owned for a later
		// retry.
		create(paidStore(KEYS), "", null);
		buy();
		await(150, () -> false);
		assertEquals("rejected (no user): left owned", 1, owned());
		assertTrue(responses.isEmpty());
		// Setting up again with a user lets retryRemainedPurchases resend the held purchase.
		setup("u1");
		billing.retryRemainedPurchases();
		await(500, () -> owned() == 0);
		assertEquals(1, responses.size());
		assertEquals(0, resultCode());
		assertTrue(responses.get(0).getJSONObject(0).getJSONArray("receipt_result").getJSONObject(0).getString("order_id").startsWith("GPA."));
	}

	@Test
	public void d24_badSignatureRefused() throws Exception {
		// Signed with OTHER, so verification against KEY fails and the purchase is neither sent
		// nor consumed.
		create(paidStore(OTHER), "u1", null);
		buy();
		await(150, () -> false);
		assertEquals(1, owned());
		assertTrue(responses.isEmpty());
	}

	@Test
	public void d25_afterDisposePurchaseAndResultReturnFalse() throws Exception {
		create(paidStore(KEYS), "u1", null);
		await(500, () -> billing.purchase("gem", "inapp", "payload"));
		Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
		// dispose comes after the buy screen starts but before its result returns; both calls then
		// report false.
		billing.dispose();
		assertFalse(billing.purchase("gem", "inapp", "payload"));
		assertFalse(billing.onActivityResult(10001, Activity.RESULT_OK, store.buy(screen)));
	}
}
