package com.galnenia.auth.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnenia.auth.GalneniaAccount;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standins.AccountServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {
	/**
	 * A singleton, so login state and saved settings carry across tests; setUp logs out and tests
	 * undo what else they change.
	 */
	private final GalneniaAccount account = GalneniaAccount.getInstance();
	private final StringBuilder told = new StringBuilder();
	private final String mail = "u" + System.nanoTime() + "@x.com";
	private Activity activity;
	private AuthViewManager m;

	@Before
	public void setUp() throws Exception {
		AccountServerStandIn.start();
		// Runs AsyncTasks on the calling thread, so each server call finishes within the click
		// that made it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AuthViewConst.FONT_DEFAULT = 14; // AuthLocalize's ru and fr leave theirs behind
		AuthViewConst.FONT_SMALL = 8;
		AuthViewConst.FONT_MIDIUM = 10;
		account.logoutAccount();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void open() {
		open(LocalizeId.EN);
	}

	private void open(LocalizeId language) {
		// Each open builds a new manager; the listener appends to told so tests can assert which
		// calls came and in what order.
		m = account.openMenu(activity, language, "", new GalneniaAccount.Listener() {
			public void onLoginFinish() { told.append("finish;"); }
			public void onCloseMenu() { told.append("close;"); }
		});
	}

	private String s(MsgId id) {
		// Texts come from the manager's localization, so lookups follow the language the menu was
		// opened in.
		return m.getLocalize().GetString(id);
	}

	private Dialog top() {
		// Walks the shown dialogs from newest back and returns the first one still showing, or
		// null when all are closed.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	private List<View> views() {
		// Breadth-first walk of the top dialog's view tree: the list grows while it is indexed, so
		// appended children are visited too.
		List<View> all = new ArrayList<>();
		all.add(top().getWindow().getDecorView());
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) all.add(((ViewGroup) all.get(i)).getChildAt(j));
		return all;
	}

	private TextView find(String text) {
		TextView found = null;
		// The last match wins and edit fields are skipped, so typed text never counts as a label.
		for (View v : views())
			if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) found = (TextView) v;
		assertNotNull(text, found);
		return found;
	}

	private void click(MsgId id) {
		click(s(id));
	}

	private void click(String text) {
		TextView v = find(text);
		// A label with a ClickableSpan at its first character reacts to the span, not to
		// performClick, so the span is clicked directly.
		ClickableSpan[] link = v.getText() instanceof Spanned ? ((Spanned) v.getText()).getSpans(0, 1, ClickableSpan.class) : null;
		if (link != null && link.length > 0) link[0].onClick(v);
		else v.performClick();
		// Idling the main looper lets posted dialog changes and listener calls take effect before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<EditText> fields(String... values) {
		List<EditText> fields = new ArrayList<>();
		for (View v : views()) if (v instanceof EditText) fields.add((EditText) v);
		// Values fill the edit fields in tree order; fields beyond the given values keep their
		// text, and more values than fields throws.
		for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
		return fields;
	}

	/** The alert's message; its OK releases the lock. */
	private String alert() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(a.isShowing());
		// OK is pressed before the message is read, so each call both checks and dismisses the
		// alert.
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m.getLock());
		return shadowOf(a).getMessage().toString();
	}

	private void loginDialog() {
		open();
		click(MsgId.MSG_LOGIN);
		assertTrue(top() instanceof LoginDialog);
	}

	private void registered() {
		// Registers the run's address with password secret12, which later logins reuse.
		assertSame(com.galnenia.auth.RegisterResult.SUCCESS, account.registerAccount(mail, "secret12"));
	}

	@Test
	public void initialSelectShowsLocalizedTextAndArt() {
		open();
		assertTrue(top() instanceof InitialSelectDialog);
		assertNotEquals(0, top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		TextView first = find("Register or log in with your mail address to keep your game data.");
		// 14 is the value setUp gives FONT_DEFAULT, compared after the manager's scaled-pixel
		// conversion.
		assertEquals(m.dpToScaledPix(14), first.getTextSize(), 0);
		find("Q&A");
		assertNotNull(find("Login").getBackground());
		click(MsgId.MSG_REGIST);
		assertTrue(top() instanceof ResistryDialog);
		new AuthViewManager(activity, LocalizeId.EN, m.getLocalize()).loadResource("missing/"); // no art there: nothing thrown
	}

	@Test
	public void ruAndFrChangeFontSizes() {
		open(LocalizeId.FR);
		TextView first = find("Inscrivez-vous ou connectez-vous avec votre adresse mail pour garder vos données de jeu.");
		// French text uses the size setUp gives FONT_MIDIUM, Russian below uses the one given to
		// FONT_SMALL.
		assertEquals(m.dpToScaledPix(10), first.getTextSize(), 0);
		click("Inscription");
		assertTrue(top() instanceof ResistryDialog);
		// Opening again replaces m, so later lookups go through the Russian menu.
		open(LocalizeId.RU);
		first = find("Зарегистрируйтесь или войдите по адресу почты, чтобы сохранить игровые данные.");
		assertEquals(m.dpToScaledPix(8), first.getTextSize(), 0);
		assertEquals(6, AuthViewConst.FONT_SMALL);
		click("Вход");
		assertTrue(top() instanceof LoginDialog);
	}

	@Test
	public void registerSendsMailAndErrorsAlert() {
		open();
		click(MsgId.MSG_REGIST);
		fields(mail, "secret12");
		click(MsgId.MSG_REGIST);
		assertTrue(top() instanceof ResistrySendMailDialog);
		// The confirmation text has the address filled into its format string.
		find(String.format(s(MsgId.MSG_CONFIRM_MAIL), mail));
		assertTrue(AccountServerStandIn.outbox.contains(mail + ": confirm your registration"));
		// This OK closes the menu, reported as a single close with no finish.
		click("OK");
		assertEquals("close;", told.toString());
		// Invalid mail, short password, the registered mail with another password, then the same
		// mail and password again; the last two get distinct alerts.
		String[][] cases = { { "bad", "secret12" }, { mail, "short" }, { mail, "other123" }, { mail, "secret12" } };
		MsgId[] msgs = { MsgId.MSG_REGISTER_FAILED, MsgId.MSG_REGISTER_FAILED, MsgId.MSG_MAIL_ALEADY, MsgId.MSG_REGISTERD_ALEADY };
		open();
		click(MsgId.MSG_REGIST);
		for (int i = 0; i < cases.length; i++) {
			fields(cases[i]);
			click(MsgId.MSG_REGIST);
			// Asking for the login dialog while the alert holds the lock leaves the alert on top.
			m.createDialog(AuthViewManager.LOGIN_DIALOG);
			assertTrue(m.getLock() && top() instanceof AlertDialog);
			assertEquals(s(msgs[i]), alert());
		}
	}

	@Test
	public void loginSavesAndSavedLoginSendsStoredPassword() {
		registered();
		loginDialog();
		fields(mail, "wrong123");
		click(MsgId.MSG_LOGIN);
		assertEquals(s(MsgId.MSG_LOGIN_FAILED), alert());
		fields(mail, "secret12");
		// Ticks the first checkbox in the dialog, the save option, so this login is stored.
		views().stream().filter(v -> v instanceof CheckBox).findFirst().get().performClick();
		click(MsgId.MSG_LOGIN);
		assertTrue(account.getGalneniaAccountlogined());
		assertEquals(s(MsgId.MSG_LOGIN_SUCCESS), alert());
		// A successful login reports finish, and dismissing its alert then reports close.
		assertTrue(told.toString().endsWith("finish;close;"));
		account.logoutAccount();
		loginDialog();
		assertEquals(mail, fields().get(0).getText().toString());
		// The saved password shows masked as one x per character, eight for secret12, and the
		// login below sends the stored one.
		assertEquals("xxxxxxxx", fields().get(1).getText().toString());
		click(MsgId.MSG_LOGIN);
		assertEquals(s(MsgId.MSG_LOGIN_SUCCESS), alert());
		assertEquals(8, account.getAccountPasswordNum());
		// Turns saving off again so the stored login does not reach later tests through the
		// singleton.
		account.setSaveFlag(false);
	}

	@Test
	public void bothPlatformsAskWhichThenRetry() {
		registered();
		// Data stored on both platforms makes login answer SELECT_PLATFORM, shown as a platform
		// choice that holds the lock.
		AccountServerStandIn.storeData(mail, "android");
		AccountServerStandIn.storeData(mail, "ios");
		loginDialog();
		fields(mail, "secret12");
		click(MsgId.MSG_LOGIN);
		assertTrue(top() instanceof PlatformSelectDialog);
		assertTrue(m.getLock());
		find(s(MsgId.MSG_MULTI_ACCOUNT));
		// Choosing iOS repeats the login for that platform, which then succeeds.
		click(MsgId.MSG_IOS_ACCOUNT);
		assertEquals(s(MsgId.MSG_LOGIN_SUCCESS), alert());
		assertTrue(account.getGalneniaAccountlogined());
	}

	@Test
	public void logoutFromLoginDialog() {
		registered();
		open();
		// Logging in through the account while the menu is open makes its login button lead to the
		// view with a logout option.
		account.loginAccount(mail, "secret12", true);
		click(MsgId.MSG_LOGIN);
		click(MsgId.MSG_LOGOUT);
		assertFalse(account.getGalneniaAccountlogined());
		assertFalse(top() instanceof LoginDialog);
	}

	@Test
	public void qandAHoldsLockUntilClosed() {
		open();
		// The WebView's last loaded URL is checked against this one below.
		m.setQandAURL("https://support.example/qa");
		click(MsgId.MSG_QA);
		assertTrue(top() instanceof QandADialog && m.getLock());
		assertEquals(m.dpToScaledPix(29), top().getWindow().getAttributes().y);
		WebView web = (WebView) views().stream().filter(v -> v instanceof WebView).findFirst().get();
		assertEquals("https://support.example/qa", shadowOf(web).getLastLoadedUrl());
		m.createDialog(AuthViewManager.LOGIN_DIALOG);
		assertTrue(top() instanceof QandADialog);
		// Back closes the Q&A dialog, which releases the lock.
		top().onBackPressed();
		assertFalse(m.getLock());
	}

	@Test
	public void accountUpdateMenuAndResetPassword() {
		registered();
		loginDialog();
		click(MsgId.MSG_UPDATE_ACCOUNT);
		// With nobody logged in, the mail change is refused with an alert instead of opening a
		// dialog.
		click(MsgId.MSG_UPDATE_MAIL);
		assertEquals(s(MsgId.MSG_UPDATE_MAIL_ERROR1), alert());
		click(MsgId.MSG_UPDATE_PASSWORD);
		assertTrue(top() instanceof ResetPasswordDialog);
		// Bad format, an unknown address, then four sends for the registered mail: three succeed
		// and the fourth gets the same alert as a bad address.
		String[] mails = { "bad", "nobody@x.com", mail, mail, mail, mail };
		MsgId[] msgs = { MsgId.MSG_RESET_FAILED2, MsgId.MSG_RESET_FAILED1, null, null, null, MsgId.MSG_RESET_FAILED2 };
		for (int i = 0; i < mails.length; i++) {
			fields(mails[i]);
			click(MsgId.MSG_SEND);
			assertEquals(msgs[i] == null ? String.format(s(MsgId.MSG_RESET_CONFIRM), mail) : s(msgs[i]), alert());
			// A successful send returns to the login dialog, so the reset dialog is reopened for
			// the next case.
			if (msgs[i] == null) {
				assertTrue(top() instanceof LoginDialog);
				click(MsgId.MSG_UPDATE_ACCOUNT);
				click(MsgId.MSG_UPDATE_PASSWORD);
			}
		}
		assertTrue(AccountServerStandIn.outbox.contains(mail + ": reset your password"));
		// Two cancels step back from the reset dialog to the login dialog.
		click(MsgId.MSG_CANCEL);
		click(MsgId.MSG_CANCEL);
		assertTrue(top() instanceof LoginDialog);
	}

	@Test
	public void changeMailWhenLoggedIn() {
		registered();
		// A second account, whose address the change must refuse.
		account.registerAccount("taken" + mail, "secret12");
		open();
		account.loginAccount(mail, "secret12", true);
		click(MsgId.MSG_LOGIN);
		click(MsgId.MSG_UPDATE_ACCOUNT);
		click(MsgId.MSG_UPDATE_MAIL);
		assertTrue(top() instanceof UpdateMailAddressDialog);
		// The current address, another user's address, a wrong password, then a valid change; the
		// first two share one alert.
		String[][] cases = { { mail, "secret12" }, { "taken" + mail, "secret12" }, { "new" + mail, "wrong123" }, { "new" + mail, "secret12" } };
		MsgId[] msgs = { MsgId.MSG_MAIL_ALEADY, MsgId.MSG_MAIL_ALEADY, MsgId.MSG_UPDATE_MAIL_ERROR2, MsgId.MSG_CONFIRM_UPDATE_MAIL };
		for (int i = 0; i < cases.length; i++) {
			fields(cases[i]);
			click(MsgId.MSG_SEND);
			assertEquals(s(msgs[i]), alert());
		}
		assertTrue(top() instanceof LoginDialog);
		// After the change the new address logs in with the old password.
		assertSame(com.galnenia.auth.LoginResult.SUCCESS, account.loginAccount("new" + mail, "secret12", true));
	}

	@Test
	public void networkErrorsAlert() {
		// Points HTTPS at an unusable proxy so the server call fails and the menu shows its
		// network error.
		System.setProperty("https.proxyHost", "127.0.0.2");
		System.setProperty("https.proxyPort", "9");
		try {
			open();
			click(MsgId.MSG_REGIST);
			fields(mail, "secret12");
			click(MsgId.MSG_REGIST);
			assertEquals(s(MsgId.MSG_NETWORK_ERROR), alert());
		} finally {
			System.clearProperty("https.proxyHost");
		}
	}

	@Test
	public void closeButtonForceCloseReSetActivityAndDebug() {
		open();
		// The close button has empty text, so it is reached through the same text search as any
		// label.
		click("");
		assertNull(top());
		assertEquals("close;", told.toString());
		m.setDebugFlag();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// reSetActivity makes later dialogs belong to the new activity.
		m.reSetActivity(other);
		m.createDialog(AuthViewManager.INITIALSELECT_DIALOG);
		assertSame(other, top().getOwnerActivity());
		m.createQandADialog();
		// forceCloseAllDialog closes every dialog, the Q&A one included, and releases the lock.
		m.forceCloseAllDialog();
		assertNull(top());
		assertFalse(m.getLock());
		// With the debug flag set, the menu writes entries to the log under this tag.
		assertFalse(ShadowLog.getLogsForTag("GalneniaAccount").isEmpty());
	}
}
