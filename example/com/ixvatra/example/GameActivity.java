/*
 * Each public method starts one SDK area for the example run and sends its callbacks to standard
 * output. The sign-in and Xiaoyou callbacks also write galneniaToken and xiaoyouResult, which
 * ExampleRun polls to know a step has finished. Xiaoyou login and payment share one path:
 * openXiaoyou registers fresh listeners, then starts SdkActivity with a function extra and
 * optional order pairs. Billing is set up before create, and the helper is returned so the caller
 * can drive purchases and results.
 */
package com.ixvatra.example;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billingUtil.BillingUtilV3;
import com.galnenia.auth.GalneniaAccount;
import com.galnenia.auth.view.AuthViewManager;
import com.galnenia.auth.view.LocalizeId;
import com.ixvatra.izanagi.GalneniaAuth;
import com.ixvatra.xiaoyouauthpaysdk.SdkActivity;
import com.ixvatra.xiaoyouauthpaysdk.utils.IxvatraAuthPayUtils;
import com.ixvatra.xiaoyouauthpaysdk.utils.XY_Constants;

/**
 * The example game: does the game's part in starting each area of the SDK, and prints what the SDK tells it.
 */
public class GameActivity extends AppCompatActivity {
	/**
	 * Passed as the last argument of BillingUtilV3.setup.
	 */
	public static final String PURCHASE_URL = "https://purchase.game.example/purchase";
	public static final String GAME_ID = "7", WX_APP_ID = "wx5a1b2c3d4e5f6a7b";
	/**
	 * volatile so ExampleRun's polling thread sees writes made by SDK callbacks on any thread;
	 * null means no answer has arrived yet.
	 */
	public volatile String galneniaToken;
	public volatile String xiaoyouResult;

	/** A: the account menu. */
	public AuthViewManager openAccountMenu() {
		return GalneniaAccount.getInstance().openMenu(this, LocalizeId.EN, "", new GalneniaAccount.Listener() {
			public void onLoginFinish() {
				System.out.println("A told: login finished");
			}
			public void onCloseMenu() {
				System.out.println("A told: menu closed");
			}
		});
	}

	/** B: device-account sign-in. */
	public GalneniaAuth startSignIn() {
		// Package info is set before the GalneniaAuth is built and started.
		GalneniaAuth.setPackageInfo(getPackageName(), "1.0");
		GalneniaAuth auth = new GalneniaAuth(this, (id, token) -> {
			System.out.println("B onAuth id=" + id + " token=" + token);
			galneniaToken = token;
		}, true);
		auth.start();
		return auth;
	}

	/** C: the login and payment activity; extras are the order's key/value pairs for pay. */
	public void openXiaoyou(String function, String... extras) {
		// Initialised on every open, before the listeners are set and the activity is started.
		IxvatraAuthPayUtils.onCreate(this, GAME_ID, WX_APP_ID);
		IxvatraAuthPayUtils.setIxvatraAuthListener(new IxvatraAuthPayUtils.IxvatraAuthListener() {
			public void onSuccesed(String userId, String token) { told("C login onSuccesed userId=" + userId + " token=" + token); }
			public void onCloseClicked() { told("C login onCloseClicked"); }
			public void onGetCode(String userId) { told("C login onGetCode " + userId); }
			public void onError(String msg) { told("C login onError " + msg); }
		});
		IxvatraAuthPayUtils.setIxvatraPayListener(new IxvatraAuthPayUtils.IxvatraPayListener() {
			public void onSuccesed(String result) { told("C pay onSuccesed " + result); }
			public void onError(String msg) { told("C pay onError " + msg); }
		});
		Intent intent = new Intent(this, SdkActivity.class).putExtra(XY_Constants.IXVATRA_ACTIVITY_FUNCTION, function);
		// Extras are read in pairs, key at i and value at i+1, e.g. four strings give two extras.
		// An odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		startActivity(intent);
	}

	private void told(String what) {
		System.out.println(what);
		// Storing the message ends ExampleRun's wait on xiaoyouResult.
		xiaoyouResult = what;
	}

	/** D: in-app billing. */
	public BillingUtilV3 startBilling(String publicKey, String userId, String token) {
		BillingUtilV3 billing = new BillingUtilV3();
		// setup runs before create. The purchase listener only prints the arguments it receives.
		billing.setup(this, args -> System.out.println("D onPurchaseFinished " + args), userId, token, "android", "google", PURCHASE_URL);
		System.out.println("D create=" + billing.create(this, publicKey, new String[] {"gem"}, new String[0]));
		return billing;
	}
}
