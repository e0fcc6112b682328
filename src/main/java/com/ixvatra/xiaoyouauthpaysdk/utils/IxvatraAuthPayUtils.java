/*
 * Runs account login, verification codes, registration, password change and Alipay or WeChat
 * payment for an SdkActivity, using only static members. The account requests build a JSON body,
 * encrypt it with CryptAES under a shared key, and post it with gameid through SdkHttpTask. Each
 * reply is parsed, reported to the SdkActivity, and later passed to the registered listeners,
 * which are cleared after one notification. The fields are shared state: the config JSON, the
 * saved token, the user id, the WeChat tokens, the current HTTP task and the activity that awaits
 * a result. onCreate must run first, because it sets the game id, the storage directories,
 * m_Config and m_WXapi, which the other methods read.
 */
package com.ixvatra.xiaoyouauthpaysdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvatra.xiaoyouauthpaysdk.SdkActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IxvatraAuthPayUtils
{
	// callback listener interface
	private static IxvatraAuthListener				m_IxvatraAuthListener = null;
	/**
	 * Set through setIxvatraPayListener. WxPayResult and UserCancel set it back to null after
	 * notifying it, but the Alipay handler below leaves it in place.
	 */
	private static IxvatraPayListener					m_IxvatraPayListener = null;
	/**
	 * Base for both listener types. onError receives either a server error code or a readable
	 * failure text.
	 */
	public interface IxvatraListener
	{
		public void onError(String sMsg);
	}
	/**
	 * onSuccesed is fired by InformLoginSuccess and InformWxLoginSuccess, onCloseClicked by
	 * CloseBtnClicked, and onGetCode by GetCodeSuccess.
	 */
	public interface IxvatraAuthListener extends IxvatraListener
	{
		public void onSuccesed(String sUserId, String sToken);
		public void onCloseClicked();
		public void onGetCode(String sUserId);
	}
	/**
	 * onSuccesed receives the status joined to the memo for Alipay, or the result string passed to
	 * WxPayResult for WeChat.
	 */
	public interface IxvatraPayListener extends IxvatraListener
	{
		public void onSuccesed(String sResult);
	}
	/**
	 * Replaces any earlier listener. Most notifications clear this field afterwards, so register
	 * again before each new login flow.
	 */
	public static void setIxvatraAuthListener(IxvatraAuthListener Listener)
	{
		m_IxvatraAuthListener = Listener;
	}
	public static void setIxvatraPayListener(IxvatraPayListener Listener)
	{
		m_IxvatraPayListener = Listener;
	}	
	/**
	 * Hands the error code to SdkActivity.onError. If the activity is not an SdkActivity, the
	 * ClassCastException is caught and only printed, so the error reaches nobody.
	 */
	private static void onError(Activity activity, String sErrorCode)
	{
		Debug.Log("onError =" + sErrorCode);
		try
		{
			SdkActivity ac = (SdkActivity) activity;
			ac.onError(sErrorCode);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// global variable
	private static String 							m_sGameId = "";
	/**
	 * Filled from the decrypted login reply. AliPay and WxPay overwrite it with the id the caller
	 * passes, because it is placed in out_trade_no and attach.
	 */
	private static String							m_sIxvatraId = "";		// Returned userid
	/**
	 * Read from the token file by CheckLocalToken and replaced after each successful auth reply.
	 * AutoLogin treats a non-empty value as a saved session.
	 */
	private static String							m_sIxvatraToken = "";
	/**
	 * The phone number entered by the user. It is stored next to the token in the token file and
	 * added to the account list.
	 */
	private static String							m_sUserAccount = "";
	/**
	 * External-storage folder that holds the account list file. It stays null until onCreate runs.
	 */
	private static File 							m_fIxvatraDir = null;
	/**
	 * App-private files directory. The token, config and WeChat account files are kept here.
	 */
	private static File 							m_fTokenDir = null;
	
	private static String 							m_sWxAppId = "";
	
	/**
	 * WeChat OAuth tokens. They mirror m_WxAccount and are filled from the WeChat account file or
	 * from token responses.
	 */
	private static String 							m_accessToken = "";
	private static String 							m_openID = "";
	private static String 							m_refreshToken = "";
	/**
	 * Only read for log output in this class.
	 */
	private static long 							m_expires_in = 0;
	private static String 							m_scope = "";
	
	/**
	 * Holds the autologin flag and the last-login code. LoadLocalConfig fills it and
	 * SaveLoacalConfig persists it.
	 */
	private static JSONObject						m_Config;
	private static JSONObject						m_WxAccount;
	/**
	 * The request in flight. Each new request overwrites it, and most callbacks set it back to
	 * null.
	 */
	private static SdkHttpTask 					m_SdkHttpTask;		// Http task object
	private static IWXAPI 							m_WXapi;
	/**
	 * Set by LoginWx, AliPayTask and WxPayTask. The WeChat token callbacks and PayResult read it,
	 * and PayResult clears it after notifying.
	 */
	private static SdkActivity						m_SdkActivity;
	/**
	 * Starts false and nothing in this class assigns it, so the WeChat token callbacks below keep
	 * m_SdkHttpTask set.
	 */
	private static boolean							m_SdkActivity_release_flag = false;
	
	// call this method while activity onCreate
	public static void onCreate(Activity activity, String sGameId, String sWxAppId)
	{
		Debug.Log("IxvatraAuthPayUtils onCreate sGameId" + sGameId + "sWxAppId" + sWxAppId);
		
		m_sGameId = sGameId;
		// The path is the external storage root with IXVATRA_PATH appended. If mkdirs fails, the
		// result is only logged and later account-file reads and writes fail silently.
		m_fIxvatraDir =  new File(Environment.getExternalStorageDirectory().getAbsolutePath() + XY_Constants.IXVATRA_PATH);
		Debug.Log("onCreate: m_fIxvatraDir = " + m_fIxvatraDir.getPath());
		if (m_fIxvatraDir.exists() == false)
		{
			boolean result = m_fIxvatraDir.mkdirs();
			Debug.Log("onCreate: mkdir = " + result);
		}
		m_fTokenDir = activity.getFilesDir();
		// If the stored config is not valid JSON, m_Config keeps its previous value, which is null
		// on the first call.
		LoadLocalConfig(activity);
		
		//微信支付注册
		m_sWxAppId = sWxAppId;	
		
		m_WXapi = WXAPIFactory.createWXAPI(activity, m_sWxAppId);
			
		// 将该app注册到微信
		boolean result = m_WXapi.registerApp(m_sWxAppId);
		Debug.Log("WXapi: handleIntent result = " + result);
		Debug.Log("WXapi: registerApp = " + m_sWxAppId);
	}
	//AutoLogin Authorize
	public static boolean AutoLogin(Activity activity)
	{	
		if (CheckConfigAutoLogin())
		{
			// If the token file is missing or has no comma, the token keeps its earlier value,
			// which is empty at start.
			CheckLocalToken();
			if (m_sIxvatraToken.length() > 0)
			{
				UpdateToken(activity);
				return true;
			}
		}
		return false;
	}

	//Regular Login
	public static void Login(Activity activity, String sAccount, String sPassword)
	{	
		try
		{
			// Code 0 marks a password login and LoginWx stores 1. CheckConfigLoginHistory reads
			// the value back.
			m_Config.put(XY_Constants.IXVATRA_LAST_LOGIN_CODE, 0);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		SaveLoacalConfig(activity);
		
		m_sUserAccount = sAccount;
		String url = XY_Constants.IXVATRA_SERVER_URL + XY_Constants.IXVATRA_SERVER_API_LOGIN;		
		JSONObject postParams = new JSONObject();
		try
		{
			// Encode1			
			JSONObject encodeParams = new JSONObject();
			// A non-numeric account throws NumberFormatException, which is caught below. The post
			// then goes out with only the fields added before the throw.
			Long lMobilePhone = Long.parseLong(sAccount);
			encodeParams.put("mobilephone", lMobilePhone);
			encodeParams.put("userpwd", sPassword);
			encodeParams.put("deviceid", GetDeviceId(activity));
			
			// gameid is sent in the clear. Only the inner JSON is AES-encrypted into "data".
			postParams.put("gameid", Integer.parseInt(m_sGameId));
			String sEncryption = CryptAES.AES_Encrypt(XY_Constants.IXVATRA_ENCRYPTION_KEY, encodeParams.toString());
			postParams.put("data", sEncryption);
		} catch (JSONException | NumberFormatException e1)
		{
			e1.printStackTrace();
		}	
		Debug.Log("Login postParams = " + postParams);
		m_SdkHttpTask = new SdkHttpTask(activity);				
		m_SdkHttpTask.doPost(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("Login onResponse=" + response);
				// Stores the id and token, saves the account and reports to SdkActivity.
				ParserAuthResponse(activity, response);
				m_SdkHttpTask = null;
			}			
			@Override
			public void onCancelled()
			{
				m_SdkHttpTask = null;
			}
			}, postParams, url);
	}
	//Weixin Login
	public static void LoginWx(Activity activity)
	{
		try
		{
			m_Config.put(XY_Constants.IXVATRA_LAST_LOGIN_CODE, 1);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		SaveLoacalConfig(activity);
		
		// This cast has no try block, unlike the others, so an activity that is not an SdkActivity
		// throws ClassCastException to the caller.
		m_SdkActivity = (SdkActivity) activity;
		
		// If the file is missing, the token fields keep their values from earlier in the process.
		LoadWxAccount(activity);
		
		if (m_accessToken != null && m_openID != null && m_refreshToken != null && 
				m_accessToken.length() > 0 && m_openID.length() > 0 && m_refreshToken.length() > 0)
		{
			Debug.Log("LoginWx refreshWxAccessToken start");
			refreshWxAccessToken();
		}
		else
		{
			Debug.Log("Android sendReq m_sWxAppId" + m_sWxAppId);
			SendAuth.Req req = new SendAuth.Req();
			// Requests the user-info scope of WeChat OAuth.
			req.scope = "snsapi_userinfo";
			req.state = "izanagi";
			m_WXapi.registerApp(m_sWxAppId);
			m_WXapi.sendReq(req);
		}
	}
	static public void LoginWxGetAccessToken(String code)
	{
		String url = XY_Constants.WEIXIN_GET_CODE_URL+"appid="+m_sWxAppId+"&secret="+XY_Constants.IXVATRA_WX_APPSECRET+"&code="+code+"&grant_type=authorization_code";
	}
	
	//Get Verification
	public static void GetVerification(Activity activity, String sAccount)
	{		
		Debug.Log("GetVerification");
		m_sUserAccount = sAccount;
		String url = XY_Constants.IXVATRA_SERVER_URL + XY_Constants.IXVATRA_SERVER_API_GET_VERIFICATION;
		
		JSONObject postParams = new JSONObject();
		try
		{
			// Encode
			JSONObject encodeParams = new JSONObject();
			Long lMobilePhone = Long.parseLong(sAccount);
			encodeParams.put("mobilephone", lMobilePhone);
			
			Debug.Log("GetVerification encodeParams = " + encodeParams);
			
			postParams.put("gameid", Integer.parseInt(m_sGameId));
			String sEncryption = CryptAES.AES_Encrypt(XY_Constants.IXVATRA_ENCRYPTION_KEY, encodeParams.toString());
			postParams.put("data", sEncryption);
		} catch (JSONException | NumberFormatException e1)
		{
			e1.printStackTrace();
		}		
		Debug.Log("GetVerification postParams = " + postParams);		
		m_SdkHttpTask = new SdkHttpTask(activity);				
		m_SdkHttpTask.doPost(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("GetVerification onResponse=" + response);
				if (response != null && response.length() != 0)
				{
					try
					{
						// A reply that is not JSON, or has no "result", is only printed here, so
						// the activity hears nothing.
						JSONObject jsonObj = new JSONObject(response);
						String result = jsonObj.getString("result");
						Debug.Log("GetVerification =" + result);
						if (result.equals("SUCCESS"))
						{
							try
							{
								SdkActivity ac = (SdkActivity) activity;
								ac.onGetVerification(true);
							}catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else if (result.equals("FAIL"))
						{
							onError(activity, jsonObj.getString("errcode"));
							Debug.Log("GetVerification onResponse ErrorCode =" + jsonObj.getString("errcode"));
						}
					}catch (JSONException e)
					{
						e.printStackTrace();
					}
					m_SdkHttpTask = null;
				}
				else
				{
					Debug.Log("GetVerification null");
					onError(activity, "106");
				}
			}			
			@Override
			public void onCancelled()
			{
				m_SdkHttpTask = null;
			}
			}, postParams, url);
	}
	
	//New Registration
	public static void NewRegister(Activity activity, String sAccount, String sPassword, String sVerification)
	{
		Debug.Log("NewRegister");
		SaveLoacalConfig(activity);
		
		m_sUserAccount = sAccount;
		String url = XY_Constants.IXVATRA_SERVER_URL + XY_Constants.IXVATRA_SERVER_API_REGISTER;		
		JSONObject postParams = new JSONObject();
		try
		{
			// Encode1			
			JSONObject encodeParams = new JSONObject();
			Long lMobilePhone = Long.parseLong(sAccount);
			encodeParams.put("mobilephone", lMobilePhone);
			encodeParams.put("userpwd", sPassword);
			encodeParams.put("deviceid", GetDeviceId(activity));
			encodeParams.put("verifycode", sVerification);
			
			postParams.put("gameid", Integer.parseInt(m_sGameId));
			String sEncryption = CryptAES.AES_Encrypt(XY_Constants.IXVATRA_ENCRYPTION_KEY, encodeParams.toString());
			Debug.Log("NewRegister sEncryption = " + sEncryption);
			postParams.put("data", sEncryption);
		} catch (JSONException | NumberFormatException e1)
		{
			e1.printStackTrace();
		}	
		Debug.Log("NewRegister postParams = " + postParams);
		Debug.Log("NewRegister url = " + url);
		m_SdkHttpTask = new SdkHttpTask(activity);				
		m_SdkHttpTask.doPost(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("NewRegister onResponse=" + response);
				ParserAuthResponse(activity, response);
				m_SdkHttpTask = null;
			}			
			@Override
			public void onCancelled()
			{
				m_SdkHttpTask = null;
			}
			}, postParams, url);
	}
	
	//Change Password
	public static void ChangePassword(Activity activity, String sAccount, String sPassword, String sVerification)
	{
		Debug.Log("ChangePassword");
		SaveLoacalConfig(activity);
		
		m_sUserAccount = sAccount;
		String url = XY_Constants.IXVATRA_SERVER_URL + XY_Constants.IXVATRA_SERVER_API_CHANGE_PASSWORD;		
		JSONObject postParams = new JSONObject();
		try
		{
			// Encode1			
			JSONObject encodeParams = new JSONObject();
			Long lMobilePhone = Long.parseLong(sAccount);
			encodeParams.put("mobilephone", lMobilePhone);
			encodeParams.put("userpwd", sPassword);
			encodeParams.put("verifycode", sVerification);
			
			postParams.put("gameid", Integer.parseInt(m_sGameId));
			String sEncryption = CryptAES.AES_Encrypt(XY_Constants.IXVATRA_ENCRYPTION_KEY, encodeParams.toString());
			Debug.Log("ChangePassword sEncryption = " + sEncryption);
			postParams.put("data", sEncryption);
		} catch (JSONException | NumberFormatException e1)
		{
			e1.printStackTrace();
		}	
		Debug.Log("ChangePassword postParams = " + postParams);
		Debug.Log("ChangePassword url = " + url);
		m_SdkHttpTask = new SdkHttpTask(activity);				
		m_SdkHttpTask.doPost(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("ChangePassword onResponse=" + response);
				if (response != null && response.length() != 0)
				{
					try
					{
						JSONObject jsonObj = new JSONObject(response);
						String result = jsonObj.getString("result");
						Debug.Log("ChangePassword =" + result);
						if (result.equals("SUCCESS"))
						{
							Debug.Log("ChangePassword Success");
							// After the change succeeds, a normal Login with the new password
							// follows, so success reaches SdkActivity through ParserAuthResponse.
							Login(activity, sAccount, sPassword);
						}
						else if (result.equals("FAIL"))
						{
							onError(activity, jsonObj.getString("errcode"));
							Debug.Log("ChangePassword onResponse ErrorCode =" + jsonObj.getString("errcode"));
						}
					}catch (JSONException e)
					{
						e.printStackTrace();
						onError(activity, "106");
					}
					m_SdkHttpTask = null;
				}
				else
				{
					Debug.Log("ChangePassword null");
					onError(activity, "106");
				}
			}			
			@Override
			public void onCancelled()
			{
				m_SdkHttpTask = null;
			}
			}, postParams, url);
	}
	
	
	/**
	 * Posts the saved token with the device id to the validate endpoint. The reply is handled like
	 * a password login and replaces the stored token.
	 */
	private static void UpdateToken(Activity activity)
	{
		Debug.Log("UpdateToken");
				
		String url = XY_Constants.IXVATRA_SERVER_URL + XY_Constants.IXVATRA_SERVER_API_VALIDATE;
		
		JSONObject postParams = new JSONObject();
		try
		{
			// Encode
			JSONObject encodeParams = new JSONObject();
			encodeParams.put("token", m_sIxvatraToken);
			encodeParams.put("deviceid", GetDeviceId(activity));
			
			String sEncryption = CryptAES.AES_Encrypt(XY_Constants.IXVATRA_ENCRYPTION_KEY, encodeParams.toString());			
			// Only JSONException is caught here, so a non-numeric game id throws
			// NumberFormatException out of UpdateToken.
			postParams.put("gameid", Integer.parseInt(m_sGameId));
			postParams.put("data", sEncryption);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}		
		Debug.Log("UpdateToken postParams = " + postParams);
		Debug.Log("UpdateToken url = " + url);
		m_SdkHttpTask = new SdkHttpTask(activity);				
		m_SdkHttpTask.doPost(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("UpdateToken onResponse=" + response);
				ParserAuthResponse(activity, response);
				m_SdkHttpTask = null;
			}			
			@Override
			public void onCancelled()
			{
				m_SdkHttpTask = null;
			}
			}, postParams, url);
	}
	
	/**
	 * On SUCCESS, decrypts "data", which must contain "userid" and "token", stores both, saves the
	 * account and token, and calls onLoginSuccess. FAIL passes errcode to onError, and an empty or
	 * unparsable reply gives 106. A result other than SUCCESS or FAIL is ignored.
	 */
	private static void ParserAuthResponse(Activity activity, String sRespose)
	{
		Debug.Log("ParserAuthResponse =" + sRespose);
		if (sRespose != null && sRespose.length() != 0)
		{
			try
			{
				JSONObject jsonObj = new JSONObject(sRespose);
				String result = jsonObj.getString("result");
				
				Debug.Log("ParserAuthResponse =" + result);
				
				if (result.equals("SUCCESS"))
				{
					String jsonString = "";
					try
					{
						// If decryption fails, jsonString stays empty. new JSONObject("") then
						// throws a JSONException, which leads to the 106 path.
						jsonString = CryptAES.AES_Decrypt(XY_Constants.IXVATRA_ENCRYPTION_KEY, jsonObj.getString("data"));
					}catch (Exception e)
					{
						e.printStackTrace();
					}							
					JSONObject jsonData = new JSONObject(jsonString);					
					m_sIxvatraId = jsonData.getString("userid");					// Key1, Userid for game to identify player
					m_sIxvatraToken = jsonData.getString("token");					// Key2, Token for game to process credit payment
					
					//m_sIxvatraToken check local Token and rewrite
					AddLocalAccount(m_sUserAccount);
					WriteLocalToken(m_sUserAccount, m_sIxvatraToken);
					try
					{
						SdkActivity ac = (SdkActivity) activity;
						ac.onLoginSuccess(m_sIxvatraId);
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (result.equals("FAIL"))
				{
					onError(activity, jsonObj.getString("errcode"));
					Debug.Log("ParserAuthResponse onResponse ErrorCode =" + jsonObj.getString("errcode"));
				}
			}catch (JSONException e)
			{
				e.printStackTrace();
				onError(activity, "106");
			}
		}
		else
		{
			Debug.Log("ParserAuthResponse null");
			onError(activity, "106");
		}
	}
	
	/**
	 * One-shot: the listener is cleared after it gets the id and token, and cleared even if it was
	 * already null.
	 */
	public static void InformLoginSuccess()
	{
		if (m_IxvatraAuthListener != null)
		{
			Debug.Log("InformLoginSuccess");
			m_IxvatraAuthListener.onSuccesed(m_sIxvatraId, m_sIxvatraToken);
		}
		m_IxvatraAuthListener = null;
	}
	
	/**
	 * Joins every line of the token file, dropping newlines, and splits at the first comma. For
	 * example, "123,ab,c" gives account "123" and token "ab,c". With no comma, substring(0,-1)
	 * throws, the file is deleted and both fields stay unchanged.
	 */
	private static void CheckLocalToken()
	{
		Debug.Log("CheckLocalToken");
		
		File inFile = new File(m_fTokenDir, XY_Constants.IXVATRA_TOKEN_FILE);
		StringBuilder data = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), "utf-8"));
			String temp = null;
			while ((temp = reader.readLine()) != null)
			{
				data.append(temp);
			}
		}catch (Exception e)
		{
			
		}finally
		{
			try
			{
				// reader is null when the file could not be opened. The NullPointerException here
				// is swallowed.
				reader.close();
			}catch (Exception e1)
			{
				
			}
		}
		try
		{
			m_sUserAccount = data.toString().substring(0,data.toString().indexOf(","));
			m_sIxvatraToken = data.toString().substring(data.toString().indexOf(",") + 1);
		}catch (Exception e)
		{
			Debug.Log("CheckLocalToken Read File Fail, delete file: " + inFile.getPath());
			inFile.delete();
		}		
	}
	/**
	 * Overwrites the private token file with the account, a comma and the token. Write failures
	 * are ignored.
	 */
	private static void WriteLocalToken(String sAccount, String sToken)
	{
		Debug.Log("WriteLocalToken Account = " + sAccount);
		if (m_fIxvatraDir != null)
			new File(m_fIxvatraDir, XY_Constants.IXVATRA_TOKEN_FILE).delete();
		File outFile = new File(m_fTokenDir, XY_Constants.IXVATRA_TOKEN_FILE);
		FileOutputStream osw = null;
		try
		{
			osw = new FileOutputStream(outFile);
			osw.write(sAccount.getBytes());
			osw.write(',');
			osw.write(sToken.getBytes());
			osw.flush();
		}catch (Exception e)
		{
			
		}finally
		{
			try
			{
				osw.close();
			} catch (Exception e)
			{
				
			}
		}
	}	
	/**
	 * The file holds accounts, each followed by a comma. For example, "111,222," gives [111, 222].
	 * A missing or empty file gives an empty list.
	 */
	public static ArrayList<String> CheckLocalAccount()
	{
		ArrayList<String> AccountList = new ArrayList<String>();
		
		Debug.Log("CheckLocalAccount");
		File inFile = new File(m_fIxvatraDir, XY_Constants.IXVATRA_ACCOUNT_FILE);
		StringBuilder data = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), "utf-8"));
			String temp = null;
			while ((temp = reader.readLine()) != null)
			{
				data.append(temp);
			}
		}catch (Exception e)
		{
			
		}finally
		{
			try
			{
				reader.close();
			}catch (Exception e1)
			{
				
			}
		}
		// The loop needs the comma index to be above 0. Text after the last comma is ignored, and
		// a leading comma ends the loop at once.
		for(int iIndex = data.indexOf(","); iIndex > 0; iIndex = data.indexOf(","))
		{
			String sAccount = data.substring(0, iIndex);
			AccountList.add(sAccount);
			data = data.delete(0, iIndex + 1);
		}
		return AccountList;
	}
	/**
	 * Null or empty input is skipped. The account is appended with a trailing comma only if it is
	 * not already listed, so it never appears twice.
	 */
	public static void AddLocalAccount(String sAcoount)
	{
		if (sAcoount != null && !sAcoount.equals(""))
		{
			Debug.Log("AddLocalAccount Acoount = " + sAcoount);			
			ArrayList<String> AccountList = CheckLocalAccount();
			if (!AccountList.contains(sAcoount))
			{
				File outFile = new File(m_fIxvatraDir, XY_Constants.IXVATRA_ACCOUNT_FILE);
				FileOutputStream osw = null;
				try
				{
					osw = new FileOutputStream(outFile, true);
					osw.write(sAcoount.getBytes());
					osw.write(',');
					osw.flush();
				}catch (Exception e)
				{
					
				}finally
				{
					try
					{
						osw.close();
					} catch (Exception e)
					{
						
					}
				}
			}
		}
	}
	
	/**
	 * A missing or empty file gives a new config with autologin true. That config stays in memory
	 * until SaveLoacalConfig writes it.
	 */
	private static void LoadLocalConfig(Activity activity)
	{
		File dir = activity.getFilesDir();
		File inFile = new File(dir, XY_Constants.IXVATRA_GAME_CONFIG_FILE);
		Debug.Log("LoadLoacalConfig: " + dir.getPath() + XY_Constants.IXVATRA_GAME_CONFIG_FILE);
		StringBuilder data = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), "utf-8"));
			String temp = null;
			while ((temp = reader.readLine()) != null)
			{
				data.append(temp);
			}
		}catch (Exception e)
		{
			Debug.Log("LoadLoacalConfig: Read Config Failed = " + dir.getPath() + XY_Constants.IXVATRA_GAME_CONFIG_FILE);
		}finally
		{
			try
			{
				reader.close();
			}catch (Exception e1)
			{
				
			}
		}
		try
		{
			Debug.Log("LoadLoacalConfig: data = " + data);
			if (data.length() > 0)
			{
				m_Config = new JSONObject(data.toString());
				Debug.Log("LoadLoacalConfig: Config = " + m_Config.toString());
			}
			else
			{
				Debug.Log("LoadLoacalConfig: New Config");
				m_Config = new JSONObject();
				m_Config.put(XY_Constants.IXVATRA_GAME_CONFIG_AUTOLOGIN, true);
			}
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Writes only a non-empty config, then reloads it from disk, so m_Config is rebuilt from the
	 * saved text. If the write fails, the reload picks up the older file or the default config.
	 */
	private static void SaveLoacalConfig(Activity activity)
	{
		if (m_Config != null && m_Config.length() != 0)
		{
			File dir = activity.getFilesDir();
			File outFile = new File(dir, XY_Constants.IXVATRA_GAME_CONFIG_FILE);
			Debug.Log("SaveLoacalConfig: " + dir.getPath() + XY_Constants.IXVATRA_GAME_CONFIG_FILE);
			Debug.Log("SaveLoacalConfig: " + m_Config.toString());
		
			FileOutputStream osw = null;
			try
			{
				osw = new FileOutputStream(outFile);
				osw.write(m_Config.toString().getBytes());
				osw.flush();
			}catch (Exception e)
			{
				Debug.Log("SaveLoacalConfig: Save Config Failed = " + dir.getPath() + XY_Constants.IXVATRA_GAME_CONFIG_FILE);
			}
			finally
			{
				try
				{
					osw.close();
				} catch (Exception e)
				{
					Debug.Log("SaveLoacalConfig: close Config Failed = " + dir.getPath() + XY_Constants.IXVATRA_GAME_CONFIG_FILE);
				}
			}
			LoadLocalConfig(activity);
		}
	}
	/**
	 * All three keys must be present. If one is missing, getString throws after the earlier fields
	 * were set. For example, a file without openid updates access_token and refresh_token but
	 * leaves m_openID as it was.
	 */
	private static void LoadWxAccount(Activity activity)
	{
		File dir = activity.getFilesDir();
		File inFile = new File(dir, XY_Constants.IXVATRA_WX_ACCOUNT_FILE);
		Debug.Log("LoadWxAccount: " + dir.getPath() + XY_Constants.IXVATRA_WX_ACCOUNT_FILE);
		StringBuilder data = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), "utf-8"));
			String temp = null;
			while ((temp = reader.readLine()) != null)
			{
				data.append(temp);
			}
		}catch (Exception e)
		{
			Debug.Log("LoadWxAccount: Read Config Failed = " + dir.getPath() + XY_Constants.IXVATRA_WX_ACCOUNT_FILE);
		}finally
		{
			try
			{
				reader.close();
			}catch (Exception e1)
			{
				
			}
		}
		try
		{
			if (data.length() > 0)
			{
				m_WxAccount = new JSONObject(data.toString());
				m_accessToken = m_WxAccount.getString("access_token");
				m_refreshToken = m_WxAccount.getString("refresh_token");
				m_openID = m_WxAccount.getString("openid");
				Debug.Log("LoadWxAccount: m_openID = " + m_openID);
			}
			else
			{
				Debug.Log("LoadWxAccount: data.length() == 0");
			}
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Uses the same write-then-reload pattern as SaveLoacalConfig. The cleared account in the
	 * token callbacks still holds three empty-string keys, so it is written, and LoginWx
	 * afterwards sees empty tokens.
	 */
	private static void SaveWxAccount(Activity activity)
	{
		if (m_WxAccount != null && m_WxAccount.length() != 0)
		{
			File dir = activity.getFilesDir();
			File outFile = new File(dir, XY_Constants.IXVATRA_WX_ACCOUNT_FILE);
			Debug.Log("SaveWxAccount: " + dir.getPath() + XY_Constants.IXVATRA_GAME_CONFIG_FILE);
		
			FileOutputStream osw = null;
			try
			{
				osw = new FileOutputStream(outFile);
				osw.write(m_WxAccount.toString().getBytes());
				osw.flush();
			}catch (Exception e)
			{
				Debug.Log("SaveWxAccount: Save Config Failed = " + dir.getPath() + XY_Constants.IXVATRA_WX_ACCOUNT_FILE);
			}
			finally
			{
				try
				{
					osw.close();
				} catch (Exception e)
				{
					Debug.Log("SaveWxAccount: close Config Failed = " + dir.getPath() + XY_Constants.IXVATRA_WX_ACCOUNT_FILE);
				}
			}
			LoadWxAccount(activity);
		}
	}
	/**
	 * Returns false when the config is null or empty, or when the key is missing or not a boolean.
	 */
	public static Boolean CheckConfigAutoLogin()
	{
		Boolean b = false;
		if (m_Config != null && m_Config.length() != 0)
		{
			try
			{
				b = m_Config.getBoolean(XY_Constants.IXVATRA_GAME_CONFIG_AUTOLOGIN);
			}catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return b;
	}
	/**
	 * Changes only the in-memory config. The new value is written at the next SaveLoacalConfig
	 * call, for example from Login. Does nothing if the config is null or empty.
	 */
	public static void ChangeConfigAutoLogin(boolean bAuto)
	{
		if (m_Config != null && m_Config.length() != 0)
		{
			try
			{
				m_Config.put(XY_Constants.IXVATRA_GAME_CONFIG_AUTOLOGIN, bAuto);
			}catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The ANDROID_ID setting, sent as "deviceid" by login, registration and token validation.
	 */
	public static String GetDeviceId(Activity activity)
	{
		Debug.Log("GetDeviceId");
		String sAndroid_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		Debug.Log("GetAndroidId = " + sAndroid_ID);
		return sAndroid_ID;
	}
	
	/**
	 * Bound to the main looper, so a pay result posted from the payment thread is handled on the
	 * UI thread. Only the Alipay flag is acted on.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler m_Handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == XY_Constants.IXVATRA_ALI_SDK_PAY_FLAG)
			{
				AliPayResult payResult = new AliPayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				String resultMemo = payResult.getMemo();
				// 判断resultStatus 为“9000”则代表支付成功
				if (resultStatus.equals("9000"))
				{
					PayResult(true, resultMemo);
					if (m_IxvatraPayListener != null)
						m_IxvatraPayListener.onSuccesed(resultStatus + resultMemo);
				}
				else
				{
					PayResult(false, resultMemo);
					if (m_IxvatraPayListener != null)
						m_IxvatraPayListener.onError(resultStatus + resultMemo);
				}
			}
		}
	};
	
	
	//Ali Pay
	public static void AliPay(Activity activity, String sOrderId, String sProductName, String sProductDescription, String sPrice,String xyid)
	{
		Debug.Log("AliPay");
		m_sIxvatraId = xyid;
		getAliOrderInfo(activity,sOrderId, sProductName, sProductDescription, sPrice);
	}
	
	/**
	 * If the cast fails, m_SdkActivity keeps its previous value. The signature is URL-encoded and
	 * appended, so a="1" becomes a="1"&sign="<encoded>"&sign_type="RSA".
	 */
	private static void AliPayTask(Activity activity, String sOrderInfo , String sSign)
	{	
		try
		{
			m_SdkActivity = (SdkActivity) activity;
		}catch (Exception e)
		{
			Debug.Log("AliPayTask: activity casting failed");
			e.printStackTrace();
		}
					
		String sURLSign = "";
		try
		{
			sURLSign = URLEncoder.encode(sSign, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		final String payInfo = sOrderInfo + "&sign=\"" + sURLSign
				+ "\"&" + "sign_type=\"RSA\"";
				
		Debug.Log("AliPayTask: payInfo = " + payInfo);
		// 这里需要异步执行
		Runnable payRunnable = new Runnable()
		{
			@Override
			public void run()
			{		        	
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);
				Debug.Log("AliPayTask: result = " + result);
				Message msg = new Message();
				msg.what = XY_Constants.IXVATRA_ALI_SDK_PAY_FLAG;
				msg.obj = result;
				m_Handler.sendMessage(msg);	       
			}    
		};
		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();    
	}	
	
	/**
	 * Builds eleven name/value pairs and sorts them by name. It sends the pairs as JSON to the
	 * signing endpoint and also joins them into a quoted key="value" string. The returned "sign"
	 * is attached to that string in AliPayTask.
	 */
	private static void getAliOrderInfo(Activity activity, String sOrderId, String subject, String body, String price)
	{
		Debug.Log("getAliOrderInfo");
		ArrayList<NameValuePair> Params = new ArrayList<NameValuePair>();
		String orderInfo = "";		
		Params.add(new BasicNameValuePair("partner", XY_Constants.IXVATRA_ALI_PARTNER));
		Params.add(new BasicNameValuePair("seller_id", XY_Constants.IXVATRA_ALI_SELLER));
		// The order number joins game id, user id, subject and order id with dashes. For example,
		// 7, 42, gem and 1001 give "7-42-gem-1001".
		Params.add(new BasicNameValuePair("out_trade_no", m_sGameId + "-" + m_sIxvatraId + "-" + subject + "-" + sOrderId));
		Params.add(new BasicNameValuePair("subject", subject));
		Params.add(new BasicNameValuePair("body", body));
		Params.add(new BasicNameValuePair("total_fee", price));
		Params.add(new BasicNameValuePair("notify_url", XY_Constants.IXVATRA_ALI_NOTIFY_URL));
		Params.add(new BasicNameValuePair("service", "mobile.securitypay.pay"));
		Params.add(new BasicNameValuePair("payment_type", "1"));
		Params.add(new BasicNameValuePair("_input_charset", "utf-8"));
		Params.add(new BasicNameValuePair("it_b_pay", "30m"));		
						
		Comparator<NameValuePair> comp = new Comparator<NameValuePair>()
		{
			@Override
			public int compare(NameValuePair p1, NameValuePair p2)
			{
				return p1.getName().compareTo(p2.getName());
			}
		};		
		// The sort uses plain String order, so "_input_charset" (char 95) comes before "body"
		// (char 98).
		Collections.sort(Params, comp);
		JSONObject postParams = new JSONObject();
		try
		{
			for(int i = 0; i < Params.size(); i ++)
			{
				postParams.put(Params.get(i).getName(), Params.get(i).getValue());
				// Every pair but the last ends with "&, so two pairs give a="1"&b="2".
				orderInfo += Params.get(i).getName() + "=\"" + Params.get(i).getValue() +
						(i < Params.size()-1 ? "\"&" : "\"");
			}		
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		final String sOrder = orderInfo;
		String url = XY_Constants.IXVATRA_SERVER_URL + XY_Constants.IXVATRA_SERVER_API_ALI_SIGN;
				
		Debug.Log("getAliOrderInfo: orderInfo = " + orderInfo);
		Debug.Log("getAliOrderInfo: url = " + url);
		Debug.Log("getAliOrderInfo: postParams = " + postParams);
		m_SdkHttpTask = new SdkHttpTask(activity);				
		m_SdkHttpTask.doPost(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("getAliOrderInfo onResponse=" + response);
				// A reply without a "sign" field leaves sSign empty, so no payment starts and no
				// failure is reported. Only a null reply calls PayResult.
				if (response != null)
				{
					String sSign = "";
					try
					{
						sSign = new JSONObject(response).getString("sign");
					
					}catch (JSONException e)
					{
						e.printStackTrace();
					}
					if (sSign.length() > 0)
						AliPayTask(activity, sOrder, sSign);
				}
				else
				{					
					PayResult(false, "getAliOrderInfo response = " + response);
				}
				m_SdkHttpTask = null;
			}			
			@Override
			public void onCancelled()
			{
				PayResult(false, "OnCancel");
				m_SdkHttpTask = null;
			}
			}, postParams, url);
	}
	
	//WX Pay
	public static void WxPay(Activity activity, String sOrderId, String sProductName, String sProductDescription, String sPrice,String xyid)
	{
		Debug.Log("WxPay");
		m_sIxvatraId = xyid;
		getWxOrder(activity, sOrderId, sProductName, sProductDescription, sPrice);
	}
	
	private static void getWxOrder(Activity activity, String sOrderId, String subject, String body, String price)
	{				
		String url = XY_Constants.IXVATRA_SERVER_URL + XY_Constants.IXVATRA_SERVER_API_WX_ORDER;
		
		JSONObject postParams = new JSONObject();
		try
		{
			postParams.put("appid", m_sWxAppId);
			postParams.put("out_trade_no", sOrderId);
			postParams.put("body", subject);
			postParams.put("detail", body);		
			postParams.put("total_fee", price);
			// For example, game 7, user 42 and subject gem give "gameid:7|userid:42|pid:gem".
			postParams.put("attach", "gameid:" + m_sGameId + "|userid:" + m_sIxvatraId + "|pid:" + subject);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}				
		Debug.Log("WxPay: url = " + url);
		Debug.Log("WxPay: postParams = " + postParams);
		m_SdkHttpTask = new SdkHttpTask(activity);				
		m_SdkHttpTask.doPost(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("getWxOrder onResponse=" + response);
				WxPayTask(activity,response);
				m_SdkHttpTask = null;		       
			}			
			@Override
			public void onCancelled()
			{
				// Unlike the Alipay cancel, this also reports the failure to the pay listener.
				m_SdkHttpTask = null;
				PayResult(false, "OnCancel");
				if (m_IxvatraPayListener != null)
					m_IxvatraPayListener.onError("Wx Unified Order failed");
			}
			}, postParams, url);		
	}
	
	/**
	 * A reply with "retcode" is treated as an error and must contain "retmsg". Otherwise the seven
	 * fields fill a PayReq sent to the WeChat app. A missing field throws, and the catch reports
	 * the failure. If m_WXapi is null, nothing happens.
	 */
	private static void WxPayTask(Activity activity, String sResponse)
	{
		try
		{
			m_SdkActivity = (SdkActivity) activity;
		}catch (Exception e)
		{
			Debug.Log("WxPayTask: activity casting failed");
			e.printStackTrace();
		}
				
		Debug.Log("WxPayTask");		
		if(m_WXapi != null)
		{
			try
			{
				if(sResponse != null && sResponse.length() > 0)
				{
					JSONObject json = new JSONObject(sResponse);
		                
					if(null != json && !json.has("retcode") )
					{
						PayReq req = new PayReq();		                    		
		                    		
						req.appId		= json.getString("appid");
						req.partnerId   = json.getString("partnerid");
						req.prepayId    = json.getString("prepayid");
						req.nonceStr    = json.getString("noncestr");
						req.timeStamp   = json.getString("timestamp");
						req.packageValue= json.getString("package");
						req.sign        = json.getString("sign");
						
						Toast.makeText(activity, "正常调起支付", Toast.LENGTH_LONG).show();
						m_WXapi.registerApp(m_sWxAppId);
						m_WXapi.sendReq(req);//发送调用支付的方法，之前嵌套的那些参数对象，需要这一步才能发送给微信客户端
					}
					else
					{
						Debug.Log("WxPayTask: sendReq = 返回错误" + json.getString("retmsg"));
						Toast.makeText(activity, "返回错误"+json.getString("retmsg"), Toast.LENGTH_LONG).show();
						PayResult(false, "Wx Unified Order failed");
						if (m_IxvatraPayListener != null)
							m_IxvatraPayListener.onError("Wx Unified Order failed");
					}
				}
				else
				{
					Debug.Log("WxPayTask: sendReq = 服务器请求错误");
					Toast.makeText(activity, "服务器请求错误", Toast.LENGTH_LONG).show();
					PayResult(false, "服务器请求错误");
					if (m_IxvatraPayListener != null)
						m_IxvatraPayListener.onError("Wx Unified Order failed");
				}
			} catch(Exception e)
			{
				Debug.Log("WxPayTask: sendReq = 异常：" + e.getMessage());
				Toast.makeText(activity, "异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
				PayResult(false, "异常：" + e.getMessage());
				if (m_IxvatraPayListener != null)
					m_IxvatraPayListener.onError("Wx Unified Order failed");
			}		    	
		}		    
	}
	
	//UI
	public static void PayResult(boolean bSuccess, String sMsg)
	{
		if (m_SdkActivity != null)
		{
			if (bSuccess)
				m_SdkActivity.onPaySuccess(sMsg);
			else
				m_SdkActivity.onPayFail(sMsg);
			m_SdkActivity = null;
		}
	}
	
	/**
	 * Sends the message as an error to both listeners, then clears both.
	 */
	public static void UserCancel(String sMsg)
	{
		if(m_IxvatraAuthListener != null)
			m_IxvatraAuthListener.onError(sMsg);
		m_IxvatraAuthListener = null;
		
		if(m_IxvatraPayListener != null)
			m_IxvatraPayListener.onError(sMsg);
		m_IxvatraPayListener = null;
	}
	
	public static String getUserAccount()
	{
		return m_sUserAccount;
	}
	public static String getWxAppId()
	{
		return m_sWxAppId;
	}
	/**
	 * Updates the UI first, then the listener, and clears the listener only if it was set.
	 */
	public static void WxPayResult(boolean bSuccess, String result)
	{
		PayResult(bSuccess, result);
		if(m_IxvatraPayListener == null)
		{
			Debug.Log("m_IxvatraPayListener is null");
		}
		else
		{
			if (bSuccess)
				m_IxvatraPayListener.onSuccesed(result);
			else
				m_IxvatraPayListener.onError(result);
			m_IxvatraPayListener = null;
		}
	}
	/**
	 * One-shot: hands the code result to onGetCode, then clears the listener.
	 */
	public static void GetCodeSuccess(String result)
	{
		if (m_IxvatraAuthListener != null)
		{
			Debug.Log("GetCodeSuccess");
			m_IxvatraAuthListener.onGetCode(result);
		}		
		m_IxvatraAuthListener = null;
	}
	/**
	 * One-shot: reports the result as an error, then clears the listener.
	 */
	public static void GetCodeFailed(String result)
	{
		if (m_IxvatraAuthListener != null)
		{
			Debug.Log("GetCodeFailed");
			m_IxvatraAuthListener.onError(result);
		}		
		m_IxvatraAuthListener = null;
	}
	/**
	 * Returns false before onCreate has created m_WXapi.
	 */
	public static boolean isWXAppInstalled()
	{
		if(m_WXapi != null)
		{
			return m_WXapi.isWXAppInstalled();
		}
		Debug.Log("isWXAppInstalled false");
		return false;
	}
	
	/**
	 * True when the installed WeChat app's API level reaches the OpenSDK's payment minimum.
	 */
	public static boolean isWXAppSupportAPI()
	{
		if(m_WXapi != null)
		{
			return m_WXapi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;	
		}
		Debug.Log("isWXAppSupportAPI false");
		return false;
	}
	
	/**
	 * The listener is not cleared here, so a later login success can still reach it.
	 */
	public static void CloseBtnClicked()
	{
		if (m_IxvatraAuthListener != null)
		{
			Debug.Log("CloseBtnClicked");
			m_IxvatraAuthListener.onCloseClicked();
		}
	}
	
	/**
	 * Exchanges an authorization code for tokens with a GET request. It reads m_SdkActivity, which
	 * LoginWx sets, so LoginWx must run first. A null reply fails at trim(), and the exception
	 * leads to error 106.
	 */
	public static void getWxAccessToken(String code)
	{
		String url = XY_Constants.WEIXIN_GET_CODE_URL+"appid="+m_sWxAppId+"&secret="+XY_Constants.IXVATRA_WX_APPSECRET+"&code="+code+"&grant_type=authorization_code";
		m_SdkHttpTask = new SdkHttpTask(m_SdkActivity);
		m_SdkHttpTask.doGet(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("getWxAccessToken onResponse received");
				try
				{
					JSONObject object = new JSONObject(response.trim());
					if (!object.has("errcode"))
					{
						m_accessToken = object.getString("access_token");
						m_openID = object.getString("openid");
						m_refreshToken = object.getString("refresh_token");
						m_WxAccount = new JSONObject();
						m_WxAccount.put("access_token", m_accessToken);
						m_WxAccount.put("refresh_token", m_refreshToken);
						m_WxAccount.put("openid", m_openID);
						SaveWxAccount(m_SdkActivity);
						
						Debug.Log("m_openID:"+m_openID+" m_expires_in:"+m_expires_in);
						// The user id passed is empty. InformWxLoginSuccess delivers the open id
						// later.
						m_SdkActivity.onLoginSuccess("");
					}
					else
					{
						m_accessToken = "";
						m_refreshToken = "";
						m_openID = "";
						m_WxAccount = new JSONObject();
						m_WxAccount.put("access_token", m_accessToken);
						m_WxAccount.put("refresh_token", m_refreshToken);
						m_WxAccount.put("openid", m_openID);
						SaveWxAccount(m_SdkActivity);
						
						m_SdkActivity.onError("106");
					}
				}catch (Exception e)
				{
					e.printStackTrace();
					Debug.Log("getWxAccessToken onResponse Exception");
					m_SdkActivity.onError("106");
				}
				if (m_SdkActivity_release_flag)
					m_SdkHttpTask = null;
			}			
			@Override
			public void onCancelled()
			{
				if (m_SdkActivity_release_flag)
					m_SdkHttpTask = null;
			}
			}, url);
	}
	
	/**
	 * Uses the stored refresh token. On an errcode reply it saves empty tokens and calls LoginWx
	 * again. LoginWx then reloads those empty values and sends a fresh authorization request
	 * instead of refreshing, so the retry happens only once.
	 */
	public static void refreshWxAccessToken()
	{
		Debug.Log("IxvatraAuthPayUtils refreshWxAccessToken");
		String url = XY_Constants.WEIXIN_REFRESH_ACCESSTOKEN_URL+"appid="+m_sWxAppId+"&grant_type=refresh_token"+"&refresh_token="+m_refreshToken;
		m_SdkHttpTask = new SdkHttpTask(m_SdkActivity);
		m_SdkHttpTask.doGet(new SdkHttpListener(){
			@Override
			public void onResponse(String response)
			{
				Debug.Log("refreshWxAccessToken onResponse received");
				try
				{
					JSONObject object = new JSONObject(response.trim());
					if (!object.has("errcode"))
					{
						m_accessToken = object.getString("access_token");
						m_refreshToken = object.getString("refresh_token");
						m_openID = object.getString("openid");
						m_WxAccount = new JSONObject();
						m_WxAccount.put("access_token", m_accessToken);
						m_WxAccount.put("refresh_token", m_refreshToken);
						m_WxAccount.put("openid", m_openID);
						SaveWxAccount(m_SdkActivity);
						
						Debug.Log("refreshWxAccessToken end m_expires_in:" + m_expires_in + " m_openID:" + m_openID + " m_scope:" + m_scope);
						m_SdkActivity.onLoginSuccess("");
					}
					else
					{
						m_accessToken = "";
						m_refreshToken = "";
						m_openID = "";
						m_WxAccount = new JSONObject();
						m_WxAccount.put("access_token", m_accessToken);
						m_WxAccount.put("refresh_token", m_refreshToken);
						m_WxAccount.put("openid", m_openID);
						SaveWxAccount(m_SdkActivity);
						LoginWx(m_SdkActivity);
					}
				}catch (Exception e)
				{
					e.printStackTrace();
					Debug.Log("refreshWxAccessToken onResponse Exception");
					m_SdkActivity.onError("106");
				}
				if (m_SdkActivity_release_flag)
					m_SdkHttpTask = null;
			}			
			@Override
			public void onCancelled()
			{
				if (m_SdkActivity_release_flag)
					m_SdkHttpTask = null;
			}
			}, url);
	}
	
	/**
	 * Passes the WeChat open id as the user id and an empty token, then clears the listener.
	 */
	public static void InformWxLoginSuccess()
	{
		if (m_IxvatraAuthListener != null)
		{
			Debug.Log("InformWxLoginSuccess");
			m_IxvatraAuthListener.onSuccesed(m_openID, "");
		}
		m_IxvatraAuthListener = null;
	}
	
	/**
	 * Returns 0 after a password login, 1 after a WeChat login, and -1 when the config is missing
	 * or empty or has no such key.
	 */
	public static int CheckConfigLoginHistory()
	{
		int i = -1;
		if (m_Config != null && m_Config.length() != 0)
		{
			try
			{
				i = m_Config.getInt(XY_Constants.IXVATRA_LAST_LOGIN_CODE);
			}catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return i;
	}
}
