/*
 * Drives the example game through its four SDK areas in a fixed order under Robolectric: the
 * account menu (A), device-account sign-in (B), the login and payment activity (C) and in-app
 * billing (D). Each step calls start() on the standins classes that area uses, then triggers the
 * game's own entry method. It then idles the main looper and plays taps or results until a dialog
 * appears or one of the game's volatile fields shows the step has finished. All steps share the
 * one GameActivity built in run(), and output goes to standard out prefixed by the area letter.
 */
package com.ixvatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billingUtil.BillingUtilV3;
import com.galnenia.auth.view.AuthViewManager;
import com.ixvatra.izanagi.wxapi.WXPayEntryActivity;
import com.ixvatra.xiaoyouauthpaysdk.SdkActivity;
import com.ixvatra.xiaoyouauthpaysdk.utils.XY_Constants;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.ixvatra.izanagi.GalneniaAuth;

import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standins.AccountServerStandIn;
import standins.GameAuthServer;
import standins.PurchaseWebApi;
import standins.StoreBillingService;
import standins.WeChatOAuthApi;
import standins.XiaoyouSdkServer;

/**
 * Runs the example game under Robolectric (the Android host) with the stand-ins from stubs/, plays the user's
 * clicks and prints what each area of the SDK shows and reports back. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	/**
	 * Built once in run() and shared by every step; its public fields carry the answers the steps
	 * wait on.
	 */
	private GameActivity game;

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so it can host dialogs and
		// start activities before any step runs.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The steps run in this order on the same activity, and each closes or waits out its own
		// screens before the next one begins.
		accountMenu();
		signIn();
		xiaoyou();
		billing();
	}

	/**
	 * Polls done up to 1000 times, idling the main looper and sleeping 10 ms each round, so it
	 * returns after roughly ten seconds even if done never turns true. The final idle runs
	 * whatever the finishing work posted to the main thread.
	 */
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints every text on the dialog on top. */
	private static void printTexts(String area, View v) {
		// Depth-first walk: a TextView with non-empty text is printed, and a ViewGroup's children
		// are visited in child index order, so nested texts print in tree order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(area + " shows: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(area, ((ViewGroup) v).getChildAt(i));
	}

	private void accountMenu() throws Exception {
		AccountServerStandIn.start();
		AuthViewManager menu = game.openAccountMenu();
		// Runs the posted work that shows the menu's first dialog, so getLatestDialog returns it
		// on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		printTexts("A", ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Closes the menu's dialogs so none is left open when the later steps look for the latest
		// dialog.
		menu.forceCloseAllDialog();
	}

	private void signIn() throws Exception {
		GameAuthServer.start();
		AccountManager am = AccountManager.get(game);
		Account account = new Account("player@example.com", "com.google");
		// Robolectric's AccountManager holds no accounts until one is added. The token stored
		// under auth type "ah" is the same one GameAuthServer is told about next.
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, "ah", "google-token-1");
		GameAuthServer.issuedGoogleToken("google-token-1", account.name);
		GalneniaAuth auth = game.startSignIn();
		// Waits for the account picker that sign-in shows. Its title and items are printed, and
		// item 0 is the only account added above.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("B shows: " + shadowOf(picker).getTitle() + " " + String.join(", ", shadowOf(picker).getItems()));
		shadowOf(picker).clickOnItem(0);
		// The onAuth callback writes galneniaToken, so a non-null value means sign-in has reported
		// back.
		idleUntil(() -> game.galneniaToken != null);
		System.out.println("B retakeGalneniaToken=" + auth.retakeGalneniaToken());
	}

	private Activity sdkActivity() {
		// Robolectric records startActivity instead of launching it, and getNextStartedActivity
		// takes the oldest recorded intent off the queue. Each call here must therefore follow
		// exactly one openXiaoyou.
		return Robolectric.buildActivity(SdkActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	private static View view(Activity a, String name) {
		// Resolves the id from its resource name in the activity's package, e.g. "xy_register_btn"
		// goes through getIdentifier to that view's id.
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	private void xiaoyou() throws Exception {
		XiaoyouSdkServer.start();
		WeChatOAuthApi.start();
		game.openXiaoyou(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		Activity login = sdkActivity();
		System.out.println("C shows: login select, account " + view(login, "xy_login_select_xy_btn").isShown()
				+ ", WeChat " + view(login, "xy_login_select_wx_btn").isShown());
		// Chooses account login, then the register page, fills in the phone number and asks for an
		// SMS code.
		view(login, "xy_login_select_xy_btn").performClick();
		view(login, "xy_new_register_page_btn").performClick();
		String phone = "13900001234";
		((TextView) view(login, "xy_new_account_input")).setText(phone);
		view(login, "xy_get_verification_btn").performClick();
		// The code is read back from XiaoyouSdkServer for this game id and phone number once it
		// has been recorded, then typed into the form.
		idleUntil(() -> XiaoyouSdkServer.smsCode(GameActivity.GAME_ID, phone) != null);
		((TextView) view(login, "xy_new_password_input")).setText("secret1");
		((TextView) view(login, "xy_verification_input")).setText(XiaoyouSdkServer.smsCode(GameActivity.GAME_ID, phone));
		// Cleared before the click so the following wait ends on this action's callback, not an
		// earlier one.
		game.xiaoyouResult = null;
		view(login, "xy_register_btn").performClick();
		idleUntil(() -> game.xiaoyouResult != null);

		// Extras alternate key and value, and openXiaoyou puts each pair onto the intent.
		game.openXiaoyou(XY_Constants.IXVATRA_ACTIVITY_PAY, XY_Constants.IXVATRA_ACTIVITY_ORDER_ID, "order-1",
				XY_Constants.IXVATRA_ACTIVITY_PRODUCT_NAME, "Gems", XY_Constants.IXVATRA_ACTIVITY_PRODUCTDESCRIBTION, "60 gems",
				XY_Constants.IXVATRA_ACTIVITY_PRICE, "6.00", XY_Constants.IXVATRA_ACTIVITY_ID, "10001");
		Activity pay = sdkActivity();
		System.out.println("C shows: pay " + ((TextView) view(pay, "xy_product_name")).getText() + " " + ((TextView) view(pay, "xy_product_price")).getText());
		game.xiaoyouResult = null;
		view(pay, "xy_wx_pay_btn").performClick();
		long orderTime = System.currentTimeMillis() + 2000; // the unified order from the SDK server
		// No field of the game changes when the order is placed, so this waits out two seconds of
		// real time while still idling the looper.
		idleUntil(() -> System.currentTimeMillis() > orderTime);
		// WeChat's app answers the payment through the app's pay entry activity, as it would on a device
		Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(new PayResp());
		idleUntil(() -> game.xiaoyouResult != null);
	}

	private void billing() throws Exception {
		// A fresh RSA key pair is made on each run. The X.509-encoded public key, in unwrapped
		// Base64, goes both to PurchaseWebApi and to startBilling.
		String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		PurchaseWebApi.start(key);
		StoreBillingService store = new StoreBillingService(game.getApplication()).addProduct("gem", "inapp", "1.99", "USD");
		// Maps the same action and package that IabHelper.startSetup binds to StoreBillingService,
		// so bindService succeeds under Robolectric.
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), store);
		BillingUtilV3 billing = game.startBilling(key, "100001", "token");
		// Lets the service connection callback and setup finish on the main looper before buying.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("D purchase started=" + billing.purchase("gem", BillingUtilV3.ITEM_TYPE_INAPP, "payload"));
		// The buy screen was recorded on the application rather than shown. store.buy answers it
		// with the result intent that is handed to onActivityResult.
		Intent buyScreen = shadowOf(game.getApplication()).getNextStartedActivity();
		System.out.println("D store buy screen answered, handled=" + billing.onActivityResult(10001, Activity.RESULT_OK, store.buy(buyScreen)));
		// Both calls are made again after dispose to print what the helper returns once it has
		// been torn down.
		billing.dispose();
		System.out.println("D after dispose: purchase=" + billing.purchase("gem", BillingUtilV3.ITEM_TYPE_INAPP, null)
				+ " onActivityResult=" + billing.onActivityResult(10001, Activity.RESULT_OK, null));
	}
}
