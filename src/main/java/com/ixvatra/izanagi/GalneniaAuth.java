/*
 * Links a Google account on the device to an app token and passes the resulting ID and token to a
 * listener. When started as a thread, run reads the saved account name and app token from default
 * shared preferences and checks the token against the auth API. If there is no valid token, it
 * looks up the account or shows a chooser, then asks AccountManager for an "ah" token. The
 * callback trades that token for an ACSID cookie and the cookie for an app token, saves it,
 * fetches the ID and calls onAuth. Dialogs go through a Handler built in the constructor, while
 * HTTP calls block their own thread.
 */
package com.ixvatra.izanagi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs the whole first-login flow in run, so an instance is started once with start(). The
 * progressDialog field and the wait flag are touched from the UI thread, this thread and a
 * callback worker thread.
 */
public class GalneniaAuth extends Thread {
	private AppCompatActivity activity = null;
	private OnAuthListener onAuthListener = null;
	private ProgressDialog progressDialog = null;
	private AccountManager accountManager = null;
	/**
	 * new Handler() binds to the looper of the constructing thread, so the constructor must run on
	 * a thread with a Looper, normally the UI thread. Every dialog and the getAuthToken request
	 * are posted here.
	 */
	private Handler handler = null;
	private boolean isLog = false;
	/**
	 * True from the moment the posted getAuthToken request is issued until its callback starts, or
	 * until restart4Kitkat clears it.
	 */
	private boolean isWaitingGetAuthToken = false;

	private final String KEY_GOOGLE_ACCOUNT = "google_account";
	private final String KEY_GALNENIA_TOKEN = "galnenia_token";

	/**
	 * Shared by every instance and read by createUserAgent. setPackageInfo must run before any
	 * request, because concat(null) throws a NullPointerException, and each request method catches
	 * that as a failed request.
	 */
	private static String packageName = null;
	private static String appVersion = null;
	private static final int ADK_VERSION_KITKAT = Build.VERSION_CODES.KITKAT;

	public GalneniaAuth( AppCompatActivity activity, final OnAuthListener onAuthListener, boolean isLog ) {
		this.activity = activity;
		this.onAuthListener = onAuthListener;
		accountManager = AccountManager.get(this.activity);
		handler = new Handler();
		this.isLog = isLog;
	}

	@Override
	public void run() {
		// Order of checks: no saved account leads to the chooser, a token the server accepts skips
		// Google auth, and otherwise the saved account is authorized again.
		String accountName = getGoogleAccount();
		if(accountName == null) {
			accountSelect();
		}
		else if(checkGalneniaToken()) {
			nextScene();
		}
		else {
			// A saved name can stop matching when the account is removed from the device, so the
			// chooser is shown again.
			Account account = getAccount( accountName );
			if(account == null) {
				accountSelect();
			}
			else {
				authToken( account );
			}
		}
	}

	// Kitkat 端末の場合のみ、認証処理を最初からやり直す
	public void restart4Kitkat() {
		LogOut( "restart restart4Kitkat" );
		// Only proceeds when SDK_INT is exactly 19. It runs on the caller's thread, and
		// checkGalneniaToken and getGalneniaId make blocking HTTP requests.
		if( Build.VERSION.SDK_INT != ADK_VERSION_KITKAT ) {
			LogOut( "restart called and canceled by ADK_VERSION" );
		} else {
			// Clears the pending flag before the flow is repeated, so a caller polling
			// isWaitingGetAuthToken no longer sees the earlier request as outstanding.
			isWaitingGetAuthToken = false;
			disableProgressDialog();

			String accountName = getGoogleAccount();
			if( accountName == null ) {
				// アカウントが未選択の場合
				accountSelect();
			} else if( checkGalneniaToken() ) {
				// 紐づけ済みの場合
				nextScene();
			} else {
				// アカウント取得
				Account account = getAccount( accountName );
				if(account == null) {
					accountSelect();
				} else {
					// 認証
					authToken( account );
				}
			}
		}
	}

	/**
	 * Writes to logcat under the "UE3" tag only when the constructor was given isLog true.
	 */
	private void LogOut( String log ) {
		if( isLog == true ) {
			Log.d( "UE3", log );
		}
	}

	/**
	 * Final success step: it reads the ID through a blocking HTTP call, so it runs off the UI
	 * thread, while only the dialog dismissal is posted.
	 */
	private void nextScene() {
		final String galneniaId = getGalneniaId();
		LogOut( "galneniaId:" + galneniaId );
		handler.post( new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
		// onAuth runs on this worker thread, not the UI thread. galneniaId is null if the ID
		// request failed.
		onAuthListener.onAuth( galneniaId, getGalneniaToken() );
	}

	/**
	 * Polled by the owner, for example to tell whether the account-approval screen from
	 * getAuthToken is still pending.
	 */
	public boolean isWaitingGetAuthToken() {
		return isWaitingGetAuthToken;
	}

	/**
	 * AccountManager から Account を取得する
	 */
	private Account getAccount( final String accountName ) {
		// Returns the first Google account whose name matches exactly, with case counted, or null
		// when none matches.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i].name.equals(accountName)) {
				return accounts[i];
			}
		}
		return null;
	}

	/**
	 * パッケージ情報をセットする
	 * @param packageName パッケージ名
	 * @param applicationVersion アプリケーションバージョン
	 */
	public static void setPackageInfo( String packageName, String applicationVersion ) {
		// Static, so the values apply to every instance and every later request.
		GalneniaAuth.packageName = packageName;
		GalneniaAuth.appVersion = applicationVersion;
	}

	/**
	 * デフォルトのユーザーエージェントにパッケージ情報を付加してユーザーエージェントを生成
	 * @return	生成したユーザーエージェント
	 */
	private static String createUserAgent() {
		// For package "a.b" and version "1.2", the result is the platform's default agent followed
		// by "|package:a.b|app:1.2". Each caller then appends a tag such as "|tag:auth".
		return System.getProperty( "http.agent" )
				.concat("|package:")
				.concat(packageName)
				.concat("|app:")
				.concat(appVersion);
	}

	/**
	 * ID の取得
	 */
	private String getGalneniaId() {
		// Returns the first line of the body on HTTP 200. Any other status, a null status line or
		// any exception gives null.
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams hParams = client.getParams();
			hParams.setParameter("http.useragent", createUserAgent().concat("|tag:auth") );
			LogOut( "UserAgent Write:" + hParams.getParameter("http.useragent").toString() );
			HttpGet httpget = new HttpGet();
			httpget.setURI(new URI("https://api.game-auth.example/getAsoid?at=" + getPreference(KEY_GALNENIA_TOKEN)));

			HttpResponse httpBodyResponse = client.execute(httpget);
			StatusLine statusLine = httpBodyResponse.getStatusLine();
			if(statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_OK){
				InputStream is = httpBodyResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				return br.readLine();
			}
		}
		catch(Exception e) {
		}
		return null;
	}

	/**
	 * GoogleAccount の取得
	 */
	private String getGoogleAccount() {
		return getPreference(KEY_GOOGLE_ACCOUNT);
	}

	/**
	 * 認証トークンの取得
	 */
	private String getGalneniaToken() {
		return getPreference(KEY_GALNENIA_TOKEN);
	}

	/**
	 * アカウント選択処理
	 */
	private void accountSelect() {
		// The account list is read on the calling thread, and the dialog is then built on the UI
		// thread from that same array.
		LogOut( "accountSelect");
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With no Google account on the device, the only choice ends the activity and the
				// process.
				if(accounts.length == 0) {
					// アカウントが未登録の場合
					new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.acountnotfound))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
								System.exit(0);
							}
						})
						.setCancelable(false)
						.show();
				}
				else {
					// アカウントがある場合はアカウント選択画面を表示
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(activity.getString(R.string.selectacount));
					dialog.setCancelable(false);
					String[] accountNames = new String[accounts.length];
					for(int i = 0; i < accountNames.length; ++i) {
						accountNames[i] = accounts[i].name;
					}
					// The dialog cannot be cancelled, so the flow waits for a pick. The name is
					// saved before authToken, so run or restart4Kitkat finds it later.
					dialog.setItems(accountNames, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// アカウント選択を保存
							setPreference(KEY_GOOGLE_ACCOUNT, accounts[which].name);
							// AuthToken を取得
							authToken(accounts[which]);
						}
					});
					dialog.show();
				}
			}
		});
	}

	/**
	 * PreFerence の読み込み
	 */
	private String getPreference(String key) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Returns null when the key was never written, and callers treat that as "not set".
		return sharedPreferences.getString(key, null);
	}

	/**
	 * PreFerence の保存
	 */
	private void setPreference(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously. It is called from the UI thread on account selection and
		// from worker threads when a token is saved.
		editor.commit();
	}

	/**
	 * プログレスダイアログを表示
	 */
	private void enableProgressDialog() {
		// Must run on the UI thread. Any existing dialog is dismissed first, so at most one
		// progress dialog is tracked in the field.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.certification));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * プログレスダイアログを非表示
	 */
	public void disableProgressDialog() {
		// Can be called from any thread, because the dismissal is posted to the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * AuthToken の取得
	 */
	private void authToken(final Account account) {
		// プログレスを表示
		handler.post(new Runnable() {

			@Override
			public void run() {
				enableProgressDialog();
				// This call is made on the UI thread with the activity, so AccountManager can show
				// its approval screen there. With a null callback handler, the callback runs on
				// the main thread.
				accountManager.getAuthToken(account, "ah", null, activity, new AuthTokenCallback(), null);
				// The flag is set only after the request is issued. The callback clears it.
				isWaitingGetAuthToken = true;
			}
		});
	}

	/**
	 * AuthTokenCallback クラス
	 */
	public class AuthTokenCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(final AccountManagerFuture<Bundle> future) {
			// Cleared before any result is read, so a failed exchange still ends the waiting
			// state.
			isWaitingGetAuthToken = false;
			LogOut( "AuthTokenCallback" );
			try {
				// The callback arrives on the main thread, so the blocking getResult and HTTP
				// calls are moved to a separate thread.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (future.isDone() && future.isCancelled()) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(activity)
											.setMessage(activity.getString(R.string.acountnotfound))
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													activity.finish();
													System.exit(0);
												}
											})
											.setCancelable(false)
											.show();
									}
								});
							}
							// On a cancelled future, getResult throws, and the catch below ends
							// this thread behind the exit dialog posted above.
							Bundle bundle = future.getResult();
							// ループを設けてWEBから認証情報を受け取る（最大5回）
							String acsid = null;
							// Up to 5 attempts, invalidating the cached Google token after each
							// miss and asking the account for a new one. If all 5 fail, acsid
							// stays null and nothing is saved.
							for(int i = 0; i < 5; i++) {
								acsid = getACSID(bundle);
								if(acsid != null) {
									break;
								}
								// 一度 Token を破棄してから再実行
								String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
								String accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
								accountManager.invalidateAuthToken(accountType, authToken);
								// This retry passes a null callback and calls getResult directly,
								// which blocks this worker thread until AccountManager answers. A
								// thrown exception goes to the catch below.
								bundle = accountManager.getAuthToken(new Account(bundle.getString(AccountManager.KEY_ACCOUNT_NAME), accountType),
										"ah", null, activity, null, null).getResult();
							}
							// 認証コード生成
							String token = "";
							// Only a non-empty cookie string is exchanged. Otherwise token stays
							// "" and the failure branch runs.
							if( acsid != null && acsid.length() != 0 ) {
								token = createGalneniaToken(acsid);
							}
							// createGalneniaToken returns "" rather than null on failure, so the
							// length test is the only success check. A failure closes the progress
							// dialog and gives the listener no ID and no token.
							if(token.length() > 0) {
								// Token 保存
								setPreference(KEY_GALNENIA_TOKEN, token);
								nextScene();
							}
							else {
								disableProgressDialog();
								onAuthListener.onAuth(null, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
							disableProgressDialog();
							onAuthListener.onAuth(null, null);
						}
					}
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * ACSIDの取得
		 */
		private String getACSID(Bundle bundle) {
			// Returns "NAME=value" for the first SACSID or ACSID cookie in the client's store, for
			// example "SACSID=abc". A non-200 status, a missing cookie or any exception gives
			// null, which makes the caller retry.
			LogOut( "getACSID" );
			try {
				// TOKEN 取得
				String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				LogOut( "authToken received" );

				// CookieStoreの取得
				String url = "https://login-service.example/_ah/login?continue=/authcreate&auth=" + authToken;

				DefaultHttpClient client = new DefaultHttpClient();
				{
					HttpParams params = client.getParams();
					// 15,000 ms limits for connecting and for each socket read, so one attempt
					// cannot hang without end.
					HttpConnectionParams.setConnectionTimeout(params, 15000 );
					HttpConnectionParams.setSoTimeout(params, 15000 );
				}

				HttpResponse response = client.execute(new HttpGet(url));
				int status = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == status) {
					// Cookies are read from the client's store rather than the final response
					// headers, so cookies set on responses the client followed also count.
					List<Cookie> cookies = client.getCookieStore().getCookies();
					for (Cookie cookie : cookies) {
						if ("SACSID".equals(cookie.getName()) || "ACSID".equals(cookie.getName())) {
							String acsid = cookie.getName() + "=" + cookie.getValue();
							LogOut( "ACSID: " + cookie.getName() );
							return acsid;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * アプリ用トークンの生成
	 */
	private String createGalneniaToken( String acsid ) {
		// Returns the first line of the body on HTTP 200, and "" otherwise or on any exception.
		// Callers test its length rather than null.
		String token = "";
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams hParams = client.getParams();
			hParams.setParameter("http.useragent", createUserAgent().concat("|tag:auth") );
			LogOut( "UserAgent Write:" + hParams.getParameter("http.useragent").toString() );
			HttpConnectionParams.setConnectionTimeout(hParams, 15000);
			HttpConnectionParams.setSoTimeout(hParams, 15000);
			// A fresh unique query string is added to each request, so no two exchange URLs are
			// the same.
			String url = "https://login-service.example/authcreate?" + getUniqueString();
			LogOut( "url=" + url );
			HttpGet httpGet = new HttpGet(url);
			// The argument is already in "NAME=value" form and is sent as the whole Cookie header.
			httpGet.setHeader("Cookie", acsid);

			HttpResponse response = client.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == status) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				response.getEntity().writeTo(outputStream);
				// Only the first line is kept. A body "abc\nxyz" yields "abc", and an empty body
				// splits to one empty string, which callers treat as failure.
				String [] responses = outputStream.toString().split("\n");
				token = responses[0];
				LogOut("response length=" + outputStream.size() );
				LogOut("token length=" + token.length() );
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return token;
	}

	// Uniqueな文字列の生成
	private String getUniqueString() {
		String uuidStr = UUID.randomUUID().toString();
		// The first 10 characters of a UUID are 8 hex digits, a hyphen and one more hex digit. The
		// current epoch milliseconds are appended to them.
		String extStr = uuidStr.substring(0, 10) + System.currentTimeMillis();
		LogOut("UniqueString" + extStr );
		return extStr;
	}

	/**
	 * アプリに対して認可されているか判定
	 * @return 認可されているならtrue
	 */
	private boolean checkGalneniaToken() {
		// 認証コードの読み込み
		LogOut("checkGalneniaToken");
		// プログレスを表示
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The spinner is left showing. nextScene dismisses it, enableProgressDialog
				// replaces it in authToken, or restart4Kitkat clears it.
				enableProgressDialog();
			}
		});

		// 認証成功フラグ
		boolean result = false;

		// Without a saved token, no request is made and the result is false.
		String token = getPreference(KEY_GALNENIA_TOKEN);
		if(token == null) {
			LogOut("not found GalneniaToken");
		} else {
			try {
				// HTTPクライアント生成
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams hParams = client.getParams();
				hParams.setParameter("http.useragent", createUserAgent().concat("|tag:check") );
				LogOut( "UserAgent Write:" + hParams.getParameter("http.useragent").toString() );
				HttpGet httpget = new HttpGet();
				httpget.setURI(new URI("https://api.game-auth.example/checkAuth?at=" + token));

				HttpResponse httpBodyResponse = client.execute(httpget);
				StatusLine statusLine = httpBodyResponse.getStatusLine();

				if(statusLine == null) {
					LogOut("null StatusLine");
				}
				else if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = httpBodyResponse.getEntity().getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

					// True only on HTTP 200 when the first line is exactly "true". A null line
					// throws, and the empty catch turns that into false.
					if(br.readLine().equals("true")) {
						result = true;
						LogOut("checkGalneniaToken OK");
					}
					else {
						result = false;
						LogOut("checkGalneniaToken NG");
					}
				}
			}
			catch(Exception e) {
			}
		}

		return result;
	}
	/**
	 * 再取得
	 */
	public String retakeGalneniaToken() {
		// Blocking, so it must run off the UI thread. It returns the saved token unless the server
		// answers 200 without "true" or there is no saved token. In those cases it renews through
		// Google and returns the new token, or null.
		LogOut("retakeGalneniaToken");
		String token = getPreference(KEY_GALNENIA_TOKEN);
		if(token == null) {
			LogOut("not found GalneniaToken");
		}
		else {
			try {
				// HTTPクライアント生成
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams hParams = client.getParams();
				hParams.setParameter("http.useragent", createUserAgent().concat("|tag:reauth") );
				LogOut( "UserAgent Write:" + hParams.getParameter("http.useragent").toString() );
				HttpGet httpget = new HttpGet();
				httpget.setURI(new URI("https://api.game-auth.example/checkAuth?at=" + token));

				HttpResponse httpBodyResponse = client.execute(httpget);
				StatusLine statusLine = httpBodyResponse.getStatusLine();

				if(statusLine == null) {
					LogOut("null StatusLine");
					// A missing status line, a non-200 status or an exception during the check all
					// keep the saved token rather than forcing a renewal.
					return token;
				}
				else if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = httpBodyResponse.getEntity().getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String result = br.readLine();

					// Any first line other than "true" falls through to the renewal below.
					if(result.equals("true")) {
						LogOut("checkGalneniaToken OK");
						return token;
					}
				}
				else {
					return token;
				}
			}
			catch( Exception e ) {
				e.printStackTrace();
				LogOut("retakeGalneniaToken out");
				return token;
			}
		}

		try {
			// 期限切の場合の対応
			LogOut("checkGalneniaToken NG");
			String accountName = getGoogleAccount();
			Account account = getAccount( accountName );
			if(token != null) {
				// The stored app token was rejected, so the cached Google token is renewed too.
				accountManager.invalidateAuthToken("com.google", accountManager.peekAuthToken(account, "ah"));
			}
			// With notifyAuthFailure false, no notification is posted if the account needs user
			// approval. This call also blocks until AccountManager answers.
			String authToken = accountManager.blockingGetAuthToken(account, "ah", false);
			LogOut( "authToken received" );
			String url = "https://login-service.example/_ah/login?continue=/authcreate&auth=" + authToken;
			DefaultHttpClient defClient = new DefaultHttpClient();
			HttpParams hParams = defClient.getParams();
			hParams.setParameter("http.useragent", createUserAgent().concat("|tag:reauth") );
			LogOut( "UserAgent Write:" + hParams.getParameter("http.useragent").toString() );
			HttpConnectionParams.setConnectionTimeout(defClient.getParams(), 15000 );
			HttpConnectionParams.setSoTimeout(defClient.getParams(), 15000 );

			HttpResponse response = defClient.execute( new HttpGet(url) );
			int status = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == status) {
				List<Cookie> cookies = defClient.getCookieStore().getCookies();
				// The first SACSID or ACSID cookie ends the method, whether or not its exchange
				// succeeds.
				for (Cookie cookie : cookies) {
					if ("SACSID".equals(cookie.getName()) || "ACSID".equals(cookie.getName())) {
						String acsid = cookie.getName() + "=" + cookie.getValue();
						LogOut( "ACSID: " + cookie.getName() );
						String galneniaToken = "";
						if( acsid != null && acsid.length() != 0 ) {
							galneniaToken = createGalneniaToken(acsid);
						}
						// The new token is saved before getGalneniaId, which reads it from
						// preferences. The ID is only logged.
						if(galneniaToken.length() > 0) {
							// galneniaId取得し保存
							setPreference(KEY_GALNENIA_TOKEN, galneniaToken);
							final String galneniaId = getGalneniaId();
							LogOut( "galneniaId:" + galneniaId );
							return galneniaToken;
						}else{
							return null;
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogOut("retakeGalneniaToken out");
			return null;
		}
		// Reached when the login request is not 200 or sets no matching cookie.
		return null;
	}

	/**
	 * Receives the ID and token on success, or two nulls on failure. The call comes from a worker
	 * thread, so UI work inside it has to be posted.
	 */
	public interface OnAuthListener {
		void onAuth(String galneniaId, String galneniaToken);
	}

}
