/*
 * Drives the account dialogs on one activity. It picks, builds and shows each screen, loads the
 * shared images they draw with, and runs register, login, logout, password-reset and mail-change
 * requests through GalneniaAccount on background tasks. One lock flag gates all of it: each
 * request and the Q&A page set it, and while it is set createDialog and the request methods return
 * without doing anything. Each request shows a non-cancelable spinner while it runs, and every
 * failure branch reports through an alert whose OK button releases the lock. loadResource must run
 * before createDialog, because each dialog receives the bitmaps when it is built.
 */
package com.galnenia.auth.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.galnenia.auth.GalneniaAccount;
import com.galnenia.auth.LoginResult;
import com.galnenia.auth.MailaddressUpdateResult;
import com.galnenia.auth.RegisterResult;
import com.galnenia.auth.ResetResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only one main dialog is held at a time, in nowDialog; the Q&A dialog and the latest alert are
 * tracked separately, so they can sit on top of it.
 */
public class AuthViewManager
{
	/**
	 * Chooses the extra step an alert's OK button runs after releasing the lock: None does nothing
	 * more, and LoginFinish closes the menu.
	 */
	private enum ECallMethod
	{
		None,
		LoginFinish,
	};
	
	private boolean isDebug;
	private Activity	ownerActivity = null;
	/**
	 * The dialog opened last through createDialog or through the platform-selection branch of a
	 * login; a new one replaces it rather than stacking.
	 */
	private AuthDialogBase	nowDialog = null;
	private QandADialog qAndADialog = null;
	/**
	 * Holds only the most recent alert, so forceCloseAllDialog can dismiss just that one.
	 */
	private AlertDialog	alertDialog = null;
	/**
	 * Set by tryResister to the address being registered, and empty until then.
	 */
	private String mail = "";
	private float density;
	private float scale;		//画面幅から算出したscale
	/**
	 * True from the start of a request or the Q&A page until the code that ends it calls
	 * setLock(false).
	 */
	private boolean isLock;
	
	/**
	 * Shared by every dialog built after loadResource; an asset that failed to load leaves its
	 * field null.
	 */
	private Bitmap dialogBmp = null;
	private Bitmap buttonBmp = null;
	private Bitmap closeButtonBmp = null;
	private Bitmap checkBoxOnBmp = null;
	private Bitmap checkBoxOffBmp = null;
	private AuthLocalize localizeManager;
	
	private String qAndAURL = "http://support.example/";
	/**
	 * Only LOGIN_DIALOG and LOGIN_DIALOG_NONCANCEL are written here, so reopening after a reset or
	 * mail change returns to whichever of the two was opened last.
	 */
	private int lastOpendLoginDialog = LOGIN_DIALOG;
	
	/**
	 * Ids passed to createDialog; the registration task also opens REISTRYSENDMAIL_DIALOG itself
	 * when registration succeeds.
	 */
	public static final int INITIALSELECT_DIALOG = 1;
	public static final int RESISTRY_DIALOG = 2;
	public static final int REISTRYSENDMAIL_DIALOG = 3;
	public static final int LOGIN_DIALOG = 4;
	public static final int LOGINSUCCESS_DIALOG = 5;
	public static final int RESETPASSWORD_DIALOG = 6;
	public static final int LOGIN_DIALOG_NONCANCEL = 7;
	public static final int ACCOUNT_UPDATE_SELECT_DIALOG = 9;
	public static final int UPDATE_MAIL_DIALOG = 10;
	
	/**
	 * Density is read once here, while scale stays 0 until reflashScale runs from loadResource or
	 * createDialog.
	 */
	public AuthViewManager(Activity activity,LocalizeId locId,AuthLocalize localize)
	{
		ownerActivity = activity;
		localizeManager = localize;
		density = activity.getResources().getDisplayMetrics().density;
		isDebug = false;
		isLock = false;
	}
	
	public void setDebugFlag()
	{
		isDebug = true;
	}
	
	/**
	 * Logs under the tag "GalneniaAccount" only after setDebugFlag; nothing turns logging back
	 * off.
	 */
	public void debugOutput(String str)
	{
		if ( true == isDebug )
		{
			Log.v("GalneniaAccount",str);
		}
	}
	
	/**
	 * Dialogs, spinners and alerts created after this call use the new activity.
	 */
	public void reSetActivity(Activity activity)
	{
		ownerActivity = activity;
	}
	
	/**
	 * 表示用DPをスケーリングしたピクセル値に変換.
	 * @param dp DP値
	 * @return int DP値を密度とスケールに合わせて変換した時のピクセル値
	 **/
	public int dpToScaledPix(int dp)
	{
	   // Example: density 3 and scale 1.125 turn 50 dp into 50 × 3 × 1.125 = 168.75, truncated to
	   // 168 pixels. Before reflashScale first runs, scale is 0, so the result is 0.
	   return (int)(dp * density * scale);
	}
	
	/**
	 * ロック設定.
	 * @param isLocked true:ロック trueの間はダイアログを生成できない.
	 **/
	public void setLock(boolean isLocked)
	{
		debugOutput("setLock:"+isLocked);
		isLock = isLocked;
	}

	/**
	 * ロック状態取得.
	 * @return boolean 現在のロック状態 true:Lock状態 false:Unlock状態
	 **/
	public boolean getLock()
	{
		return isLock;
	}
	
	public AuthLocalize getLocalize() {
		return localizeManager;
	}
	
	/**
	 * ダイアログ生成メソッド.
	 * @param dialogId ダイアログID
	 **/
	public void createDialog(int dialogId)
	{
		// A locked call is dropped, not queued, so a dialog asked for during a request never
		// appears.
		if ( isLock )
		{
			debugOutput("createDialog locked");
			return;
		}
		// The old dialog is dismissed before the new one is built, so two never show at once.
		if ( nowDialog != null )
		{
			nowDialog.dismiss();
		}
		// Scale is recomputed from the current width and orientation before the dialog, which
		// receives this manager, is built.
		reflashScale();
		switch ( dialogId )
		{
		case INITIALSELECT_DIALOG:
			nowDialog = new InitialSelectDialog( ownerActivity , this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp );
			break;
		case RESISTRY_DIALOG:
			nowDialog = new ResistryDialog( ownerActivity, this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp );
			break;
		case REISTRYSENDMAIL_DIALOG:
			nowDialog = new ResistrySendMailDialog( ownerActivity, this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp );
			break;
		case LOGIN_DIALOG:
			nowDialog = new LoginDialog( ownerActivity, this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp,checkBoxOnBmp,checkBoxOffBmp );
			// Remembered so that openLastOpendLoginMenu and the reset and mail-change successes
			// reopen the same variant.
			lastOpendLoginDialog = LOGIN_DIALOG;
			break;
		case LOGINSUCCESS_DIALOG:
			nowDialog = new LoginSuccessDialog( ownerActivity, this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp );
			break;
		case RESETPASSWORD_DIALOG:
			nowDialog = new ResetPasswordDialog( ownerActivity,this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp );
			nowDialog.setCloseButtonOff();
			break;
		case LOGIN_DIALOG_NONCANCEL:
			nowDialog = new LoginDialog( ownerActivity, this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp,checkBoxOnBmp,checkBoxOffBmp );
			// Same login dialog as above, but with its close button turned off and its text fields
			// emptied.
			nowDialog.setCloseButtonOff();
			((LoginDialog)nowDialog).clearTextField();
			lastOpendLoginDialog = LOGIN_DIALOG_NONCANCEL;
			break;
		case ACCOUNT_UPDATE_SELECT_DIALOG:
			nowDialog = new AccountUpdateSelectDialog( ownerActivity,this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp );
			// The dialog is filled from the account currently logged in on the GalneniaAccount
			// singleton.
			((AccountUpdateSelectDialog)nowDialog).setParameters(GalneniaAccount.getInstance().getGalneniaAccountlogined());
			nowDialog.setCloseButtonOff();
			break;
		case UPDATE_MAIL_DIALOG:
			nowDialog = new UpdateMailAddressDialog( ownerActivity,this,
					dialogBmp,
					buttonBmp,
					closeButtonBmp );
			nowDialog.setCloseButtonOff();
			break;
		default:
			break;
		}
		// setCancelable(false) comes after show and keeps the back key from dismissing the dialog.
		nowDialog.show();
		nowDialog.setCancelable(false);
	}
	
	/**
	 * ダイアログクローズメソッド.
	 **/
	public void closeDialog()
	{
		// Clearing the reference leaves a later createDialog nothing to dismiss; the lock is not
		// touched.
		if ( nowDialog != null )
		{
			nowDialog.dismiss();
			nowDialog = null;
		}
	}
	
	public void setQandAURL(String url)
	{
		qAndAURL = url;
	}
	/**
	 * QandAダイアログ生成メソッド.
	 **/
	public void createQandADialog()
	{
		// A second call while the page is open does nothing; the lock check only applies when no
		// Q&A dialog exists.
		if ( qAndADialog == null )
		{
			if ( isLock )
			{
				debugOutput("Locked at open QandA");
				return;
			}
			debugOutput("createQandADialog");
			// The lock stays set while the page is open, blocking createDialog and every request
			// until closeQandADialog.
			setLock(true);
			// No button bitmap is passed to this dialog.
			qAndADialog = new QandADialog(ownerActivity, this,
					dialogBmp,
					null,
					closeButtonBmp,qAndAURL);
			qAndADialog.show();
		}
	}
	
	/**
	 * QandAダイアログクローズメソッド.
	 **/
	public void closeQandADialog()
	{
		// Releases the lock only when a Q&A dialog was actually open, so calling it otherwise
		// leaves a running request's lock alone.
		if ( qAndADialog != null )
		{
			qAndADialog.dismiss();
			qAndADialog = null;
			setLock(false);
		}
	}
	
	/**
	 * 内部で使っているダイアログの開放.
	 **/
	public void forceCloseAllDialog()
	{
		// Order: main dialog, then Q&A, which also releases the lock, then the latest alert.
		closeDialog();
		closeQandADialog();
		if ( alertDialog != null )
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	/**
	 * 登録トライ.
	 * @param tryMail メールアドレス
	 * @param tryPassword パスワード
	 **/
	public void tryResister(String tryMail,String tryPassword)
	{
		debugOutput("Resister Mail="+tryMail);
		if ( getLock() )
		{
			debugOutput("tryResister locked");
			return;
		}
		// Taken before the task starts; the task releases it on success, or the failure alert's OK
		// does.
		setLock(true);
		// Saved before the outcome is known, so getMail returns the attempted address even when
		// registration fails.
		mail = tryMail;
		new RegisterAsyncTask(tryMail,tryPassword).execute();
	}
	
	/**
	 * ログイントライ.
	 * @param tryMail メールアドレス
	 * @param tryPassword パスワード
	 **/
	public void tryLogin(String tryMail,String tryPassword,boolean doEncypt)
	{
		debugOutput("TryLogin Mail="+tryMail);
		if ( getLock() )
		{
			debugOutput("tryLogin locked");
			return;
		}
		setLock(true);
		// doEncypt is handed unchanged to GalneniaAccount.loginAccount on the worker thread.
		new LoginAsyncTask(tryMail,tryPassword,doEncypt).execute();
	}
	
	public void tryLogout()
	{
		if ( getLock() )
		{
			debugOutput("tryLogout locked");
			return;
		}
		setLock(true);
		new LogoutAsyncTask().execute();
	}
	
	public String getMail()
	{
		return mail;
	}
	
	public void loadResource(String preFixStr)
	{
		// Scale must be current here, because the button and check-box images are resized with
		// dpToScaledPix at load time; a later rotation does not resize them again.
		reflashScale();
		AssetManager am = ownerActivity.getAssets();
		// One stream variable serves all five assets, each opened as preFixStr followed by a fixed
		// file name, e.g. prefix "img/" opens "img/asoauth_button.png".
		InputStream is = null;
		try
		{
			//ダイアログ用背景
			try
			{
				is = am.open(preFixStr+"asoauth_container.png");
				dialogBmp = BitmapFactory.decodeStream(is);
			}
			catch (IOException e)
			{
				// A missing or unreadable asset only prints a trace; its bitmap field keeps its
				// earlier value and loading goes on to the next image.
				e.printStackTrace();
			}
			finally
			{
				if ( is != null )
				{
					is.close();
				}
			}
			
			//ボタン用画像
			try
			{
				is = am.open(preFixStr+"asoauth_button.png");
				buttonBmp = BitmapFactory.decodeStream(is);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if ( is != null )
				{
					is.close();
				}
			}
			
			// The button image is stretched to 50 x 40 scaled dp whatever its source aspect. The
			// check boxes below are forced to 40 x 40. The background and close button keep their
			// decoded size. An image that could not be loaded stays null.
			if ( buttonBmp != null )
			{
				// Example: density 2 and scale 1.0 give a 100 × 80 pixel button.
				buttonBmp = 
					Bitmap.createScaledBitmap(
						buttonBmp,
						dpToScaledPix(50),
						dpToScaledPix(40),
						true);
			}
			
			//閉じるボタン用
			try
			{
				is = am.open(preFixStr+"asoauth_closebutton.png");
				closeButtonBmp = BitmapFactory.decodeStream(is);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if ( is != null )
				{
					is.close();
				}
			}
			
			//未チェックボックス用
			try
			{
				is = am.open(preFixStr+"asoauth_checkbox_off.png");
				checkBoxOffBmp = BitmapFactory.decodeStream(is);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if ( is != null )
				{
					is.close();
				}
			}
			//1:1にリサイズする
			if ( checkBoxOffBmp != null )
			{
				checkBoxOffBmp = 
					Bitmap.createScaledBitmap(
						checkBoxOffBmp,
						dpToScaledPix(40),
						dpToScaledPix(40),
						true);
			}
			
			//選択チェックボックス用
			try
			{
				is = am.open(preFixStr+"asoauth_checkbox.png");
				checkBoxOnBmp = BitmapFactory.decodeStream(is);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if ( is != null )
				{
					is.close();
				}
			}
			//1:1にリサイズする
			if ( checkBoxOnBmp != null )
			{
				checkBoxOnBmp = 
					Bitmap.createScaledBitmap(
						checkBoxOnBmp,
						dpToScaledPix(40),
						dpToScaledPix(40),
						true);
			}
		}
		catch (IOException e)
		{
			// Reached only when closing a stream throws, and the images after that point are then
			// not loaded.
			e.printStackTrace();
		}
	}
	
	/**
	 * The lock is held until the failure alert's OK, or released on success before the login
	 * dialog is reopened.
	 */
	public void sendResetPasswordMail(String resetMail)
	{
		if ( getLock() )
		{
			debugOutput("sendResetPasswordMail locked");
			return;
		}
		setLock(true);
		new PasswordResetAsyncTask(resetMail).execute();
	}
	
	/**
	 * 最終ログインダイアログを開く
	 **/
	public void openLastOpendLoginMenu()
	{
		// Goes through createDialog, so nothing opens while the lock is set.
		createDialog(lastOpendLoginDialog);
	}
	
	public void showUpDateMailDialogEroor1()
	{
		// Takes no lock, but the alert's OK still calls setLock(false).
		simpleAleartDialog(getLocalize().GetString(MsgId.MSG_UPDATE_MAIL_ERROR1), ECallMethod.None);
	}
	
	public void updateMailAddress(String newMail,String oldPass)
	{
		if ( getLock() )
		{
			debugOutput("sendResetPasswordMail locked");
			return;
		}
		setLock(true);
		new UpdateMailAddresstAsyncTask(newMail,oldPass).execute();
	}
	
//内部処理用--------------------------------------------------------------------------------------------------------------------
	private int pixToDp(int pix)
	{
		// Truncates toward zero: 1080 pixels at density 3 is 360 dp, and 1081 pixels is still 360.
		return (int)(pix/density);
	}
	
	private void showSendSuccessDialog(String address)
	{
		// The localized message is a format string, and its placeholder receives the address.
		String mailmsg = String.format(getLocalize().GetString(MsgId.MSG_RESET_CONFIRM),address);
		simpleAleartDialog(mailmsg,ECallMethod.None);
	}
	/**
	 * 320 dp is the width at which scale is 1. The width is truncated to whole dp before the float
	 * division. Portrait: 360 dp gives 360 / 320 = 1.125. Landscape halves the width first, so 640
	 * dp gives 640 / 2 / 320 = 1.0.
	 */
	private void reflashScale()
	{
		Configuration conf = ownerActivity.getResources().getConfiguration();
		WindowManager wm = (WindowManager)ownerActivity.getSystemService(Activity.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
	    int lcdwidth = pixToDp(disp.getWidth());      // 画面の横幅を取得
	    int basisWidth = 320;
	    if(conf.orientation == Configuration.ORIENTATION_PORTRAIT)
	        scale = ( float )lcdwidth / basisWidth;
	    else
	        scale = lcdwidth / 2.0f / basisWidth;
	}
	
	/**
	 * Every failure branch and the login success go through here. The alert cannot be cancelled,
	 * so OK is the only way out, and only then is the lock released.
	 */
	private void simpleAleartDialog(String message,final ECallMethod callMethod)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(ownerActivity);//AlertDialog.Builderインスタンス化
		dialog.setMessage( message );//setMessageでメッセージを表示する。引数はString型
		dialog.setPositiveButton(
			"OK",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setLock(false);
	        		switch ( callMethod )
	        		{
	        		// After a successful login, pressing OK also closes the menu through
	        		// GalneniaAccount; the game was told of the login when it succeeded.
	        		case LoginFinish:
	        			GalneniaAccount.getInstance().onCloseMenu();
	        			break;
	        		}
				}
			}
		);
		// Overwrites any earlier alert reference without dismissing that alert.
		alertDialog = dialog.create();//AlertDialogのオブジェクトの作成を行なう。
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	//非同期処理------------------------------------------------------------------------------
	private class RegisterAsyncTask extends AsyncTask<Void, Void, RegisterResult>
	{
		private String mail;
		private String password;
		private ProgressDialog dialog;
		
		/**
		 * The spinner is created and shown in the constructor, on the calling thread before
		 * execute, and onPostExecute dismisses it first.
		 */
		public RegisterAsyncTask(String _mail,String _pass)
		{
			mail = _mail;
			password = _pass;
			dialog = new ProgressDialog(ownerActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage("Now Loading...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected RegisterResult doInBackground(Void... params)
		{
			// Runs on a worker thread; AsyncTask hands the result to onPostExecute on the main
			// thread.
			return GalneniaAccount.getInstance().registerAccount(mail,password);
		}
		
		@Override
		protected void onPostExecute(RegisterResult result)
		{
			dialog.dismiss();
			if ( RegisterResult.SUCCESS == result )
			{
				// The lock must be released before createDialog, which returns at once while
				// locked.
				setLock(false);
				createDialog(AuthViewManager.REISTRYSENDMAIL_DIALOG);
			}
			else if ( RegisterResult.ERROR_MAIL == result )
			{
				// On failure the lock stays set and the current dialog stays open; the alert's OK
				// releases the lock so the user can try again. ERROR_MAIL and ERROR_PARAM share
				// one message.
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_REGISTER_FAILED),ECallMethod.None);
			}
			else if ( RegisterResult.ERROR_SAME_ID == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_MAIL_ALEADY),ECallMethod.None);
			}
			else if ( RegisterResult.ERROR_PARAM == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_REGISTER_FAILED),ECallMethod.None);
			}
			else if ( RegisterResult.ERROR_REGISTERED == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_REGISTERD_ALEADY),ECallMethod.None);
			}
			else if ( RegisterResult.NETWORK_ERROR == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_NETWORK_ERROR),ECallMethod.None);
			}
		}
	}
	
	private class PasswordResetAsyncTask extends AsyncTask<Void, Void, ResetResult>
	{
		private String mail;
		private ProgressDialog dialog;
		
		public PasswordResetAsyncTask(String _mail)
		{
			mail = _mail;
			dialog = new ProgressDialog(ownerActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage("Now Loading...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected ResetResult doInBackground(Void... params)
		{
			return GalneniaAccount.getInstance().resetPassword(mail);
		}
		
		@Override
		protected void onPostExecute(ResetResult result)
		{
			dialog.dismiss();
			if ( ResetResult.SUCCESS == result )
			{
				setLock(false);
				// Reopens the login variant used last and then shows the confirmation with the
				// address on top of it. The lock is released first for the same reason as in
				// registration.
				createDialog(lastOpendLoginDialog);
				showSendSuccessDialog(mail);
			}
			else if ( ResetResult.ERROR_MAIL_MISSNG == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_RESET_FAILED1),ECallMethod.None);
			}
			else if ( ResetResult.ERROR_SENDMAIL == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_RESET_FAILED2),ECallMethod.None);
			}
			else if ( ResetResult.ERROR_MAIL_COUNT == result )
			{
				// A mail-count error shows the same message as a send failure.
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_RESET_FAILED2),ECallMethod.None);
			}
			else if ( ResetResult.NETWORK_ERROR == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_NETWORK_ERROR),ECallMethod.None);
			}
		}
	}
	
	private class LoginAsyncTask extends AsyncTask<Void, Void, LoginResult>
	{
		private String mail;
		private String password;
		private Boolean doEncypt;
		private ProgressDialog dialog;
		
		public LoginAsyncTask(String _mail,String _pass,Boolean doEncypt)
		{
			mail = _mail;
			password = _pass;
			this.doEncypt = doEncypt;
			dialog = new ProgressDialog(ownerActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage("Now Loading...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected LoginResult doInBackground(Void... params)
		{
			return GalneniaAccount.getInstance().loginAccount(mail,password,doEncypt);
		}
		
		@Override
		protected void onPostExecute(LoginResult result)
		{
			dialog.dismiss();
			if ( LoginResult.SUCCESS == result )
			{
				// The login dialog is closed before the alert. The lock stays set until OK, whose
				// LoginFinish step closes the menu.
				closeDialog();
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_LOGIN_SUCCESS),ECallMethod.LoginFinish);
				GalneniaAccount.getInstance().onLoginFinish();
			}
			else if ( LoginResult.SELECT_PLATFORM == result )
			{
				// Opened while the lock is still held; its buttons release it and retry the login.
				closeDialog();
				// Built directly, not through createDialog, so its lock check cannot block it and
				// lastOpendLoginDialog stays unchanged. It is stored in nowDialog so closeDialog
				// can dismiss it, and it receives the same mail, password and encryption flag.
				nowDialog = new PlatformSelectDialog( ownerActivity, AuthViewManager.this,
						dialogBmp,
						buttonBmp,
						closeButtonBmp );
				((PlatformSelectDialog)nowDialog).SetParameters(mail, password, doEncypt);
				nowDialog.setCloseButtonOff();
				nowDialog.show();
				nowDialog.setCancelable(false);
			}
			else if ( LoginResult.ERROR == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_LOGIN_FAILED),ECallMethod.None);
			}
			else if ( LoginResult.NETWORK_ERROR == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_NETWORK_ERROR),ECallMethod.None);
			}
		}
	}
	
	private class LogoutAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog dialog;
		
		public LogoutAsyncTask()
		{
			dialog = new ProgressDialog(ownerActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage("Now Loading...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onPreExecute()
		{
			// Logout runs here, on the main thread before the background step, and that step does
			// nothing. onPostExecute then releases the lock, hides the spinner and closes the
			// current dialog.
			GalneniaAccount.getInstance().logoutAccount();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			setLock(false);
			dialog.dismiss();
			closeDialog();
		}
	}
	
	public class UpdateMailAddresstAsyncTask extends AsyncTask<Void, Void, MailaddressUpdateResult>
	{
		private String newMail;
		private String oldPassword;
		private ProgressDialog progressDialog;
		
		public UpdateMailAddresstAsyncTask(String newMail,String oldPassword)
		{
			this.newMail = newMail;
			this.oldPassword = oldPassword;
			progressDialog = new ProgressDialog(ownerActivity);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage("Now Loading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected MailaddressUpdateResult doInBackground(Void... params)
		{
			return GalneniaAccount.getInstance().changeMailaddress(newMail,oldPassword);
		}
		
		@Override
		protected void onPostExecute(MailaddressUpdateResult result)
		{
			progressDialog.dismiss();
			if ( MailaddressUpdateResult.SUCCESS == result )
			{
				// Same order as a password reset: release the lock, reopen the last login dialog,
				// then show the confirmation on top of it.
				setLock(false);
				createDialog(lastOpendLoginDialog);
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_CONFIRM_UPDATE_MAIL),ECallMethod.None);
			}
			else if ( MailaddressUpdateResult.ERROR_SAME_ID == result )
			{
				// A same-id result and an already-registered result both show MSG_MAIL_ALEADY.
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_MAIL_ALEADY),ECallMethod.None);
			}
			else if ( MailaddressUpdateResult.ERROR_REGISTERED == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_MAIL_ALEADY),ECallMethod.None);
			}
			else if ( MailaddressUpdateResult.ERROR == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_UPDATE_MAIL_ERROR2),ECallMethod.None);
			}
			else if ( MailaddressUpdateResult.CONNECTION_ERROR == result )
			{
				simpleAleartDialog(localizeManager.GetString(MsgId.MSG_NETWORK_ERROR),ECallMethod.None);
			}
		}
	}
	
	
}
