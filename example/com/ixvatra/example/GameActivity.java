package com.ixvatra.example;

import android.support.v7.app.AppCompatActivity;

import com.android.vending.billingUtil.BillingUtilV3;
import com.galnenia.auth.GalneniaAccount;
import com.galnenia.auth.view.AuthViewManager;
import com.galnenia.auth.view.LocalizeId;
import com.ixvatra.izanagi.GalneniaAuth;

/**
 * The example game: does the game's part in starting each area of the SDK, and prints what the SDK tells it.
 */
public class GameActivity extends AppCompatActivity {
	public static final String PURCHASE_URL = "https://purchase.game.example/purchase";
	public volatile String galneniaToken;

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
		GalneniaAuth.setPackageInfo(getPackageName(), "1.0");
		GalneniaAuth auth = new GalneniaAuth(this, (id, token) -> {
			System.out.println("B onAuth id=" + id + " token=" + token);
			galneniaToken = token;
		}, true);
		auth.start();
		return auth;
	}

	/** D: in-app billing. */
	public BillingUtilV3 startBilling(String publicKey, String userId, String token) {
		BillingUtilV3 billing = new BillingUtilV3();
		billing.setup(this, args -> System.out.println("D onPurchaseFinished " + args), userId, token, "android", "google", PURCHASE_URL);
		System.out.println("D create=" + billing.create(this, publicKey, new String[] {"gem"}, new String[0]));
		return billing;
	}
}
