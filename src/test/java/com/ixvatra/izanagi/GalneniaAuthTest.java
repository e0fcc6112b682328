/*
 * Drives GalneniaAuth under Robolectric against GameAuthServer and a shadowed AccountManager,
 * checking account picking, saved-token reuse, re-authorising expired app tokens, renewing stale
 * Google tokens and failure handling. Each test builds a fresh activity and registers Google
 * accounts with a preset "ah" token that GameAuthServer also learns. It then creates a new
 * GalneniaAuth whose listener writes the player ID and app token into volatile fields. Sign-in
 * answers arrive off the test's flow, so await alternates idling the main looper with short sleeps
 * until a condition holds. Saved state lives in the default shared preferences under
 * "google_account" and "galnenia_token".
 */
package com.ixvatra.izanagi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standins.GameAuthServer;

@RunWith(RobolectricTestRunner.class)
public class GalneniaAuthTest {
	private AppCompatActivity activity;
	private AccountManager am;
	/**
	 * Volatile because the listener writes these from whichever thread delivers the answer; tests
	 * set token to null before a start so await sees only the new answer.
	 */
	private volatile String id, token;
	/**
	 * Set on every listener call, including a failed sign-in where ID and token both arrive null,
	 * so it is the only signal a failure test can wait on.
	 */
	private volatile boolean told;

	/** The device's Google authenticator: a fresh token for the account once the cached one is invalidated. */
	@Implements(AccountManager.class)
	public static class GoogleAuthenticator extends ShadowAccountManager {
		/**
		 * Counts tokens minted by this shadow so each renewal differs, e.g. the first renewal for
		 * stale@x gives "google-stale@x-1".
		 */
		private int issued;

		@Implementation
		protected String blockingGetAuthToken(Account account, String type, boolean notifyAuthFailure) {
			// A null from the parent means the cached token was invalidated; only then is a new
			// one minted, stored and registered with the server, so a still-cached token passes
			// through unchanged.
			if (super.blockingGetAuthToken(account, type, notifyAuthFailure) == null) {
				String googleToken = "google-" + account.name + "-" + ++issued;
				setAuthToken(account, type, googleToken);
				GameAuthServer.issuedGoogleToken(googleToken, account.name);
			}
			return super.blockingGetAuthToken(account, type, notifyAuthFailure);
		}
	}

	@Before
	public void setUp() throws Exception {
		GameAuthServer.start();
		// Package info is static and is set here before any GalneniaAuth is built in a test.
		GalneniaAuth.setPackageInfo("com.example.game", "1.0");
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		am = AccountManager.get(activity);
	}

	private GalneniaAuth auth() {
		// The listener assigns id before token, and both are volatile, so a wait on token != null
		// also sees the matching id.
		return new GalneniaAuth(activity, (i, t) -> { id = i; token = t; told = true; }, true);
	}

	/**
	 * Presetting the "ah" token means no authenticator is needed for a first sign-in, and the
	 * server learns which account the token belongs to so it can map it to a player.
	 */
	private void account(String name) {
		Account a = new Account(name, "com.google");
		shadowOf(am).addAccount(a);
		am.setAuthToken(a, "ah", "google-" + name);
		GameAuthServer.issuedGoogleToken("google-" + name, name);
	}

	private String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
	}

	private void savedAccount(String name) {
		account(name);
		// With a name saved under "google_account", start skips the picker; the tests using this
		// never answer a picker.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("google_account", name).commit();
	}

	// signs in a@x through retakeGalneniaToken's path via the saved account
	private String signedIn() {
		savedAccount("a@x");
		return auth().retakeGalneniaToken();
	}

	// the ID that start() gives for the saved app token
	private String idOnStart() throws Exception {
		// Cleared so the wait below ends on this start's answer rather than one left from an
		// earlier call.
		token = null;
		auth().start();
		await(() -> token != null);
		return id;
	}

	/**
	 * Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so posted
	 * callbacks run; the last idle runs whatever the answer posted, such as dismissing the
	 * progress dialog.
	 */
	private void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedAccountSignsInThenSavedTokenGoesStraightOn() throws Exception {
		account("a@x");
		account("b@x");
		auth().start();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.selectacount), shadowOf(picker).getTitle());
		assertEquals("b@x", shadowOf(picker).getItems()[1]);
		shadowOf(picker).clickOnItem(1);
		await(() -> token != null);
		assertEquals("b@x", pref("google_account"));
		assertEquals(pref("galnenia_token"), token);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		String firstId = id, firstToken = token;
		assertNotNull(firstId);

		token = null;
		auth().start();
		await(() -> token != null);
		assertEquals(firstToken, token);
		assertEquals(firstId, id);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void noGoogleAccountShowsExitDialog() throws Exception {
		auth().start();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.acountnotfound),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void expiredSavedTokenReauthorisesSavedAccount() throws Exception {
		String old = signedIn();
		GameAuthServer.expire(old);
		auth().start();
		await(() -> token != null);
		assertNotEquals(old, token);
		assertEquals(pref("galnenia_token"), token);
		assertNotNull(id);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	@Config(shadows = GoogleAuthenticator.class)
	public void staleGoogleTokenIsRenewedForTheRetry() throws Exception {
		savedAccount("stale@x");
		String firstId = idOnStart();
		assertNotNull(firstId);
		GameAuthServer.staleGoogleToken("google-stale@x");
		GameAuthServer.expire(token);
		assertEquals(firstId, idOnStart()); // the same player for the renewed Google token
		assertEquals(pref("galnenia_token"), token);
	}

	@Test
	public void failedSignInClosesTheProgressAndTellsTheListener() throws Exception {
		savedAccount("gone@x"); // stale, and the device has no other token for it
		GameAuthServer.staleGoogleToken("google-gone@x");
		auth().start();
		await(() -> told);
		assertNull(token);
		assertNull(id);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(shadows = GoogleAuthenticator.class)
	public void retakeKeepsValidTokenAndReplacesExpired() throws Exception {
		String first = signedIn();
		assertNotNull(first);
		String firstId = idOnStart();
		assertEquals(first, auth().retakeGalneniaToken());
		GameAuthServer.expire(first);
		String next = auth().retakeGalneniaToken();
		assertNotEquals("google-a@x", am.peekAuthToken(new Account("a@x", "com.google"), "ah")); // the Google token was renewed
		assertNotNull(next);
		assertNotEquals(first, next);
		assertEquals(next, pref("galnenia_token"));
		assertEquals(firstId, idOnStart()); // the new token is the same player's
	}

	@Test
	public void restart4KitkatDoesNothingOffKitkat() {
		account("a@x");
		GalneniaAuth auth = auth();
		auth.restart4Kitkat();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(auth.isWaitingGetAuthToken());
	}
}
