/*
 * Exercises SdkActivity and IxvatraAuthPayUtils under Robolectric against in-process
 * XiaoyouSdkServer and WeChatOAuthApi servers: phone registration with SMS codes, password login
 * and its auto-login screen, password reset, code rate limits, error toasts, WeChat login and
 * payment, and closing the screen. A plain Activity plays the game, set up through
 * IxvatraAuthPayUtils.onCreate. The listeners set in listen append one line per callback to heard,
 * which tests match with regular expressions. Requests answer off the test thread, so await and
 * settle idle the main looper between short sleeps, while later advances the looper's virtual
 * clock for the two-second auto-login timers.
 */
package com.ixvatra.xiaoyouauthpaysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.ixvatra.izanagi.R;
import com.ixvatra.izanagi.wxapi.WXEntryActivity;
import com.ixvatra.izanagi.wxapi.WXPayEntryActivity;
import com.ixvatra.xiaoyouauthpaysdk.utils.IxvatraAuthPayUtils;
import com.ixvatra.xiaoyouauthpaysdk.utils.XY_Constants;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.WeChatOAuthApi;
import standins.XiaoyouSdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkActivityTest {
	/**
	 * GAME is passed both to onCreate and to smsCode so the codes looked up match the game's; WX
	 * is the app ID given to onCreate and to WeChatOAuthApi.authorize.
	 */
	private static final String GAME = "7", WX = "wx5a1b2c3d4e5f6a7b";
	/**
	 * A CopyOnWriteArrayList lets the test read entries while callbacks append from whichever
	 * thread delivers them.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private Activity game;

	@Before
	public void setUp() throws Exception {
		XiaoyouSdkServer.start();
		WeChatOAuthApi.start();
		// These fields are static and outlive a test in the same JVM, so blanking them keeps an
		// earlier login from bringing up the auto-login screen.
		for (String f : new String[] {"m_sIxvatraToken", "m_accessToken", "m_openID", "m_refreshToken"}) {
			Field field = IxvatraAuthPayUtils.class.getDeclaredField(f); // as in a new game process
			field.setAccessible(true);
			field.set(null, "");
		}
		game = Robolectric.buildActivity(Activity.class).setup().get();
		IxvatraAuthPayUtils.onCreate(game, GAME, WX);
		listen();
	}

	/**
	 * Each callback becomes a prefix plus its arguments, e.g. a login as "login 12 " followed by a
	 * 32-character token; onCloseClicked and onGetCode record nothing.
	 */
	private void listen() {
		IxvatraAuthPayUtils.setIxvatraAuthListener(new IxvatraAuthPayUtils.IxvatraAuthListener() {
			public void onSuccesed(String id, String token) { heard.add("login " + id + " " + token); }
			public void onCloseClicked() {}
			public void onGetCode(String id) {}
			public void onError(String msg) { heard.add("login error " + msg); }
		});
		IxvatraAuthPayUtils.setIxvatraPayListener(new IxvatraAuthPayUtils.IxvatraPayListener() {
			public void onSuccesed(String result) { heard.add("pay " + result); }
			public void onError(String msg) { heard.add("pay error " + msg); }
		});
	}

	/**
	 * extras are key/value pairs in order, so an odd count throws ArrayIndexOutOfBoundsException;
	 * setup runs the activity to resumed, so its first screen is built on return.
	 */
	private SdkActivity open(String function, String... extras) {
		Intent i = new Intent(game, SdkActivity.class).putExtra(XY_Constants.IXVATRA_ACTIVITY_FUNCTION, function);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(SdkActivity.class, i).setup().get();
	}

	private static View v(Activity a, String name) {
		// Adds the "xy_" prefix, so v(a, "login_btn") finds xy_login_btn; a name with no view on
		// the current screen gives null, which tests use to check what is shown.
		return a.findViewById(a.getResources().getIdentifier("xy_" + name, "id", a.getPackageName()));
	}

	private static void click(Activity a, String name) {
		// Fails with the view's name when the button is disabled, catching a form still locked by
		// a running request.
		assertTrue(name, v(a, name).isEnabled());
		v(a, name).performClick();
	}

	private static void type(Activity a, String name, String text) {
		((TextView) v(a, name)).setText(text);
	}

	/**
	 * Up to 1000 rounds of 10 ms, about 10 s of real time, so replies from the servers' threads
	 * can arrive and be handled on the main looper.
	 */
	private void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private void awaitToast(int res) throws Exception {
		String text = game.getString(res);
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Reset afterwards so a later wait for the same text cannot match this toast.
		ShadowToast.reset();
	}

	private static void later(long ms) {
		// Moves the main looper's virtual clock forward and runs what falls due, with no real
		// wait; every two-second auto-login check depends on this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void back(Activity a) {
		// Sends a down and an up event, because the activity's back handling spans both calls.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String phone() {
		// Gives 11 digits from 13910000000 to 13999999998, random per call so tests rarely reuse a
		// number on the shared server.
		return "139" + (10000000 + new Random().nextInt(89999999));
	}

	/** Opens the register form, types the phone and asks for its verification code. */
	private SdkActivity askCode(String phone) throws Exception {
		SdkActivity a = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		click(a, "login_select_xy_btn");
		click(a, "new_register_page_btn");
		type(a, "new_account_input", phone);
		click(a, "get_verification_btn");
		return a;
	}

	/** Registers a new phone through the register form (job C17) and returns it; the activity closes. */
	private String register(String phone, String password) throws Exception {
		SdkActivity a = askCode(phone);
		awaitToast(R.string.xy_get_verification_success);
		type(a, "new_password_input", password);
		// The server reports the code it sent for this game and phone, which is typed as the user
		// would from the SMS.
		type(a, "verification_input", XiaoyouSdkServer.smsCode(GAME, phone));
		// Cleared just before the click so the first entry is this registration's answer.
		heard.clear();
		click(a, "register_btn");
		await(() -> !heard.isEmpty());
		// A login line holds a numeric ID and a 32-character token.
		assertTrue(heard.get(0), heard.get(0).matches("login \\d+ \\w{32}"));
		assertTrue(a.isFinishing());
		heard.clear();
		listen();
		return phone;
	}

	/** Opens the login form past the auto-login screen the saved token brings up. */
	private SdkActivity loginForm() throws Exception {
		SdkActivity a = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		click(a, "login_select_xy_btn");
		settle(); // the token check answers; the auto-login screen waits for 2 s of the clock
		click(a, "change_account_btn");
		return a;
	}

	/** Waits until the running request has answered. */
	private void settle() throws Exception {
		// The field is non-null while a request runs, so its return to null marks the answer as
		// handled.
		Field task = IxvatraAuthPayUtils.class.getDeclaredField("m_SdkHttpTask");
		task.setAccessible(true);
		for (int i = 0; i < 1000 && task.get(null) != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNull(task.get(null));
	}

	@Test
	public void registerWithCodeThenAutoLoginShownTwoSeconds() throws Exception {
		String phone = register(phone(), "secret1");
		SdkActivity a = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		later(3000); // no login history: nothing is chosen
		click(a, "login_select_xy_btn");
		assertEquals(phone, ((TextView) v(a, "auto_login_account")).getText().toString());
		settle();
		later(1500);
		assertTrue(heard.isEmpty());
		later(500);
		assertTrue(heard.get(0), heard.get(0).matches("login \\d+ \\w{32}"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void accountLoginSuggestsSavedAccountsAndChecksLengths() throws Exception {
		String phone = register(phone(), "secret1");
		SdkActivity a = loginForm();
		assertEquals(phone, ((AutoCompleteTextView) v(a, "account_input")).getAdapter().getItem(0));
		type(a, "account_input", phone);
		type(a, "password_input", "secre");
		click(a, "login_btn");
		awaitToast(R.string.xy_error_account_password_length);
		type(a, "account_input", phone + "00");
		type(a, "password_input", "secret1");
		click(a, "login_btn");
		awaitToast(R.string.xy_error_account_password_length);
		type(a, "account_input", phone);
		type(a, "password_input", "secret2");
		click(a, "login_btn");
		awaitToast(R.string.xy_error_account_password); // 105
		type(a, "password_input", "secret1");
		click(a, "login_btn");
		await(() -> !heard.isEmpty());
		assertTrue(heard.get(0), heard.get(0).matches("login \\d+ \\w{32}"));
		assertTrue(a.isFinishing());
		SdkActivity b = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN); // the last method is chosen after 2 s
		assertEquals(game.getString(R.string.xy_auto_login_ixvatra), ((TextView) v(b, "auto_login_text")).getText().toString());
		later(1500);
		assertNull(v(b, "auto_login_account"));
		later(500);
		assertEquals(phone, ((TextView) v(b, "auto_login_account")).getText().toString());
		settle();
		later(2000);
		SdkActivity c = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN); // chosen before the 2 s: the wait ends
		click(c, "login_select_xy_btn");
		settle();
		later(2000);
		assertTrue(c.isFinishing());
		// Zero means the looper has nothing scheduled, so the cancelled two-second timer left no
		// task behind.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void forgotPasswordTakesSixDigitsThenLogsInWithTheNewOne() throws Exception {
		String phone = register(phone(), "secret1");
		// Moves past the one-minute interval since the registration's code so a new code can be
		// sent; a five-digit code gets the format toast before the right one resets the password
		// and logs in.
		later(60000);
		SdkActivity a = loginForm();
		click(a, "forgotpassword_page_btn");
		type(a, "new_account_input", phone);
		click(a, "get_verification_btn");
		awaitToast(R.string.xy_get_verification_success);
		type(a, "new_password_input", "secret2");
		type(a, "verification_input", "12345");
		click(a, "change_password_btn");
		awaitToast(R.string.xy_error_verification_format);
		type(a, "verification_input", XiaoyouSdkServer.smsCode(GAME, phone));
		click(a, "change_password_btn");
		await(() -> !heard.isEmpty());
		assertTrue(heard.get(0), heard.get(0).matches("login \\d+ \\w{32}"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void codeOncePerMinuteOnTheFormAndAtTheServer() throws Exception {
		String phone = phone();
		SdkActivity a = askCode(phone);
		awaitToast(R.string.xy_get_verification_success);
		click(a, "get_verification_btn");
		awaitToast(R.string.xy_get_verification_fail);
		String code = XiaoyouSdkServer.smsCode(GAME, phone);
		askCode(phone);
		awaitToast(R.string.xy_error_account_server); // 108 from the server
		back(a); // a change of screen within the minute
		click(a, "new_register_page_btn");
		later(60000);
		click(a, "get_verification_btn");
		awaitToast(R.string.xy_get_verification_success);
		assertNotEquals(code, XiaoyouSdkServer.smsCode(GAME, phone));
	}

	@Test
	public void registerRulesAndServerErrorsToastAndUnlockTheForm() throws Exception {
		String phone = register(phone(), "secret1");
		SdkActivity a = loginForm();
		click(a, "new_register_page_btn");
		type(a, "new_account_input", phone);
		type(a, "new_password_input", "secret1");
		type(a, "verification_input", "12a45");
		// The first toggle unchecks the agreement so its toast comes first; the toggle below turns
		// it back on.
		v(a, "user_agreement_check").performClick();
		click(a, "register_btn");
		awaitToast(R.string.xy_error_useragreement);
		v(a, "user_agreement_check").performClick();
		type(a, "verification_input", "1234567");
		click(a, "register_btn");
		awaitToast(R.string.xy_error_verification_format);
		type(a, "verification_input", "12a45");
		click(a, "register_btn");
		awaitToast(R.string.xy_error_mobile_exist); // 102
		assertEquals(phone, ((TextView) v(a, "new_account_input")).getText().toString()); // the form again
		type(a, "new_account_input", phone());
		type(a, "new_password_input", "secret1");
		type(a, "verification_input", "12a45");
		click(a, "register_btn");
		awaitToast(R.string.xy_error_account_auth); // 104: no code was sent
		back(a);
		type(a, "account_input", phone());
		type(a, "password_input", "secret1");
		click(a, "login_btn");
		awaitToast(R.string.xy_error_account_error); // 107
		type(a, "account_input", "139abc12"); // pasted letters
		type(a, "password_input", "secret1");
		click(a, "login_btn");
		awaitToast(R.string.xy_error_account_server); // 108: no phone number reached the server
		assertTrue(v(a, "login_btn").isEnabled());
		// Changing ANDROID_ID makes this device differ from the one the saved token was issued to,
		// so the automatic check on the next open fails.
		android.provider.Settings.Secure.putString(game.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "other");
		SdkActivity b = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		click(b, "login_select_xy_btn");
		awaitToast(R.string.xy_error_account_device); // 109: the token was issued to another device
		assertTrue(v(b, "login_btn").isEnabled());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void weChatLoginThroughTheEntryActivityThenRefresh() throws Exception {
		SdkActivity a = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		later(3000);
		click(a, "login_select_wx_btn");
		assertFalse(v(a, "login_select_wx_btn").isEnabled());
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
		assertEquals("login error -4", heard.get(0));
		listen();
		heard.clear();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = WeChatOAuthApi.authorize(WX, "alice");
		Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
		await(() -> !heard.isEmpty());
		String openId = heard.get(0);
		assertTrue(openId, openId.matches("login o\\w{32} "));
		assertTrue(a.isFinishing());
		listen();
		heard.clear();
		SdkActivity b = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		assertEquals(game.getString(R.string.xy_auto_login_weixin), ((TextView) v(b, "auto_login_text")).getText().toString());
		later(2000);
		await(() -> !heard.isEmpty());
		assertEquals(openId, heard.get(0));
		assertTrue(b.isFinishing());
	}

	private SdkActivity payScreen(String price) {
		// A fresh order ID per screen; the checks confirm the product extras reached the screen.
		SdkActivity a = open(XY_Constants.IXVATRA_ACTIVITY_PAY, XY_Constants.IXVATRA_ACTIVITY_ORDER_ID, "order-" + phone(),
				XY_Constants.IXVATRA_ACTIVITY_PRODUCT_NAME, "gems", XY_Constants.IXVATRA_ACTIVITY_PRODUCTDESCRIBTION, "100 gems",
				XY_Constants.IXVATRA_ACTIVITY_PRICE, price, XY_Constants.IXVATRA_ACTIVITY_ID, "10001");
		assertEquals("gems", ((TextView) v(a, "product_name")).getText().toString());
		assertEquals(price, ((TextView) v(a, "product_price")).getText().toString());
		return a;
	}

	@Test
	public void aliPayUnpaidFailsAndCloses() throws Exception {
		SdkActivity a = payScreen("6.00");
		click(a, "ali_pay_btn");
		assertEquals(game.getString(R.string.xy_pay_order_generating), ShadowToast.getTextOfLatestToast());
		// The other pay button locks while the order is generated, so a second method cannot
		// start.
		assertFalse(v(a, "wx_pay_btn").isEnabled());
		await(() -> !heard.isEmpty());
		assertTrue(heard.get(0), heard.get(0).matches("pay error (4000|5000|6001).*"));
		assertEquals(game.getString(R.string.xy_pay_result_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Field handler = IxvatraAuthPayUtils.class.getDeclaredField("m_Handler"); // Alipay's answer once paid
		handler.setAccessible(true);
		((Handler) handler.get(null)).obtainMessage(XY_Constants.IXVATRA_ALI_SDK_PAY_FLAG,
				"resultStatus={9000};memo={};result={success=\"true\"}").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pay 9000", heard.get(1));
	}

	@Test
	public void weChatPayAnswerReachesThePayEntryActivity() throws Exception {
		SdkActivity a = payScreen("6.00");
		click(a, "wx_pay_btn");
		await(() -> "正常调起支付".equals(ShadowToast.getTextOfLatestToast()));
		PayResp resp = new PayResp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
		assertEquals("pay 0", heard.get(0));
		assertEquals(game.getString(R.string.xy_pay_result_success), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		listen();
		heard.clear();
		SdkActivity b = payScreen("free");
		click(b, "wx_pay_btn");
		await(() -> !heard.isEmpty());
		assertEquals("pay error Wx Unified Order failed", heard.get(0));
		assertTrue(b.isFinishing());
	}

	@Test
	public void closeCancelsBothListenersAndBackKeyRules() throws Exception {
		SdkActivity a = open(XY_Constants.IXVATRA_ACTIVITY_LOGIN);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, down)); // Android's own handling
		click(a, "login_select_xy_btn");
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, down)); // swallowed
		click(a, "forgotpassword_page_btn");
		click(a, "back_btn");
		click(a, "new_register_page_btn");
		back(a);
		assertFalse(a.isFinishing());
		click(a, "close_btn");
		// heard keeps arrival order, so the login cancel must be reported before the pay cancel.
		assertEquals(List.of("login error User Canceled", "pay error User Canceled"), heard);
		assertTrue(a.isFinishing());
	}
}
