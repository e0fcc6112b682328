package com.galnenia.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.galnenia.auth.view.AuthLocalize;
import com.galnenia.auth.view.AuthViewManager;
import com.galnenia.auth.view.LocalizeId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The game's way into the account menu (openMenu), and the menu's link to the game's account
 * server. The requests block, so they run off the UI thread (AuthViewManager's tasks), except
 * logout, which sends its request on a thread of its own.
 */
public class GalneniaAccount
{
	/**
	 * Told when a login has finished and when the menu has closed.
	 */
	public interface Listener
	{
		void onLoginFinish();
		void onCloseMenu();
	}

	private static final String SERVER_URL = "https://account.galnenia.example/account/";
	private static final String KEY_SAVE = "save";
	private static final String KEY_ID = "id";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_PASSWORD_NUM = "password_num";

	private static GalneniaAccount instance = new GalneniaAccount();

	private SharedPreferences preferences;
	private Listener listener;
	/** Session token of the current login; null while logged out. */
	private String token = null;
	private String selectedPlatform = null;

	public static GalneniaAccount getInstance()
	{
		return instance;
	}

	/**
	 * Opens the account menu on the activity, with the strings of the language and the art found
	 * under assetPrefix in the assets. The returned manager takes setQandAURL, setDebugFlag,
	 * reSetActivity and forceCloseAllDialog.
	 */
	public AuthViewManager openMenu(Activity activity, LocalizeId locId, String assetPrefix, Listener listener)
	{
		this.listener = listener;
		preferences = activity.getSharedPreferences("GalneniaAccount", Context.MODE_PRIVATE);
		AuthLocalize localize = new AuthLocalize(activity, locId, assetPrefix, locId.name().toLowerCase());
		AuthViewManager manager = new AuthViewManager(activity, locId, localize);
		manager.loadResource(assetPrefix);
		manager.createDialog(AuthViewManager.INITIALSELECT_DIALOG);
		return manager;
	}

	public RegisterResult registerAccount(String mail, String password)
	{
		String[] answer = post("register", "mail", mail, "password", password);
		return answer == null ? RegisterResult.NETWORK_ERROR : RegisterResult.valueOf(answer[0]);
	}

	/**
	 * @param doEncypt true: password is as typed and is first turned into the form that is sent;
	 * false: it already is that form (the saved one)
	 */
	public LoginResult loginAccount(String mail, String password, boolean doEncypt)
	{
		String sent = doEncypt ? encrypt(password) : password;
		String[] answer = post("login", "mail", mail, "password", sent, "platform", selectedPlatform);
		if ( answer == null )
		{
			return LoginResult.NETWORK_ERROR;
		}
		LoginResult result = LoginResult.valueOf(answer[0]);
		if ( LoginResult.SUCCESS == result )
		{
			token = answer[1];
			if ( getSaveFlag() )
			{
				// The length is the typed one; a saved password sent again keeps its length.
				SharedPreferences.Editor editor = preferences.edit().putString(KEY_ID, mail).putString(KEY_PASSWORD, sent);
				if ( doEncypt )
				{
					editor.putInt(KEY_PASSWORD_NUM, password.length());
				}
				editor.apply();
			}
		}
		return result;
	}

	public ResetResult resetPassword(String mail)
	{
		String[] answer = post("reset", "mail", mail);
		return answer == null ? ResetResult.NETWORK_ERROR : ResetResult.valueOf(answer[0]);
	}

	public MailaddressUpdateResult changeMailaddress(String newMail, String password)
	{
		String[] answer = post("mail", "token", token, "newmail", newMail, "password", encrypt(password));
		if ( answer == null )
		{
			return MailaddressUpdateResult.CONNECTION_ERROR;
		}
		MailaddressUpdateResult result = MailaddressUpdateResult.valueOf(answer[0]);
		if ( MailaddressUpdateResult.SUCCESS == result && getSaveFlag() )
		{
			preferences.edit().putString(KEY_ID, newMail).apply();
		}
		return result;
	}

	public void logoutAccount()
	{
		final String oldToken = token;
		token = null;
		new Thread(new Runnable()
		{
			public void run()
			{
				post("logout", "token", oldToken);
			}
		}).start();
	}

	public boolean getGalneniaAccountlogined()
	{
		return token != null;
	}

	public boolean getSaveFlag()
	{
		return preferences.getBoolean(KEY_SAVE, false);
	}

	public void setSaveFlag(boolean save)
	{
		preferences.edit().putBoolean(KEY_SAVE, save).apply();
	}

	public String getAccountID()
	{
		return preferences.getString(KEY_ID, "");
	}

	/**
	 * The saved password in the form that is sent.
	 */
	public String getAccountPassword()
	{
		return preferences.getString(KEY_PASSWORD, "");
	}

	/**
	 * The typed length of the saved password.
	 */
	public int getAccountPasswordNum()
	{
		return preferences.getInt(KEY_PASSWORD_NUM, 0);
	}

	public void clearSelectedPlatform()
	{
		selectedPlatform = null;
	}

	/**
	 * @param platform "android" or "ios": whose data the next login uses
	 */
	public void onPlatformSelected(String platform)
	{
		selectedPlatform = platform;
	}

	public void onLoginFinish()
	{
		listener.onLoginFinish();
	}

	public void onCloseMenu()
	{
		listener.onCloseMenu();
	}

	/**
	 * The password in the form that is sent and saved: its SHA-256 in hex.
	 */
	private static String encrypt(String password)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for ( byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")) )
			{
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Posts the name/value pairs (a null value is left out) to the account server.
	 * @return the words of the answer's first line, e.g. {"SUCCESS", token}; null if the
	 * connection failed
	 */
	private static String[] post(String path, String... params)
	{
		try
		{
			StringBuilder body = new StringBuilder();
			for ( int i = 0; i < params.length; i += 2 )
			{
				if ( params[i + 1] != null )
				{
					body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
				}
			}
			HttpURLConnection connection = (HttpURLConnection)new URL(SERVER_URL + path).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			return reader.readLine().split(" ");
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
