/*
 * Drives in-app purchases through IabHelper and registers each receipt with a server over HTTP
 * before consuming it. setup stores the activity, listener, account credentials and endpoint.
 * create starts the helper asynchronously; once setup succeeds, it loads the inventory into
 * mInventory and resubmits any purchases still owned. purchase launches the flow, whose result
 * arrives through onActivityResult and mPurchaseFinishedListener. Both that path and the retry
 * path run commonConsume on a new thread, which calls requestWebAPI and consumes only when that
 * call returns true, so purchases left unconsumed are tried again on the next inventory query.
 */
package com.android.vending.billingUtil;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.galnenia.media.connector.SDCardConnector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtilV3 {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS  = "subs";
	
	private final static String TAG = "UE3";

	// receipt_result_code
	private static final int RECEIPT_RESULT_CODE_SUCCESS       = 0;
	/**
	 * Values of receipt_result_code in the server response; requestWebAPI treats 10001 as failure
	 * and any other nonzero value as success without reading the per-element codes.
	 */
	private static final int RECEIPT_RESULT_CODE_ERROR_UNKNOWN = 10001;
	private static final int RECEIPT_RESULT_CODE_ERROR_RECEIPT = 20001;

	// result_code
	private static final int RESULT_CODE_SUCCESS                    = 0;
	/**
	 * Values of result_code for each element of the response's receipt_result array; in
	 * requestWebAPI, 0 notifies the listener, 10001, 10002 and 20002 to 20004 fail the request,
	 * and any other value falls through as success.
	 */
	private static final int RESULT_CODE_UNKNOWN                    = 10001;
	private static final int RESULT_CODE_DISABLE_USER               = 10002;
	private static final int RESULT_CODE_ERROR_REGIST_RECEIPT       = 20002;
	private static final int RESULT_CODE_ERROR_REGIST_COURSE        = 20003;
	private static final int RESULT_CODE_ERROR_REGIST_COIN          = 20004;
	private static final int RESULT_CODE_DISABLE_GALNENIA_ID         = 30001;
	private static final int RESULT_CODE_NOTREGISTERED_GALNENIA_ID  = 30002;
	private static final int RESULT_CODE_NOTFOUND_RECEIPT           = 30003;
	private static final int RESULT_CODE_ALREADY_REGISTERED_RECEIPT = 40001;
	private static final int RESULT_CODE_ALREADY_REGISTERED_COURSE  = 40002;
	private static final int RESULT_CODE_ALREADY_CANCELED           = 40003;

	//true:WebAPI成功後に課金結果を処理する
	private static final boolean USE_GALNENIA_CONSUME     = true;
	//true:Purchaser用のレスポンスをファイルに書き込む
	//true:未消費アイテム一覧ファイルを作成する
	private static final boolean USE_WRITE_DEBUG_INFO    = false;
	/**
	 * Request code handed to launchPurchaseFlow; onActivityResult passes every request code on to
	 * the helper, which is given this one to match against.
	 */
	private final static int RC_REQUEST = 10001; // arbitrary

	// The helper object
	private IabHelper mHelper = null;
	/**
	 * Public key given to IabHelper for signature checks; kept after create.
	 */
	private String mKey = null;

	// InventoryObject
	private Inventory mInventory = null;
	
	/**
	 * Set only by setup: purchase uses m_context, and requestWebAPI uses the others to build its
	 * POST, so setup must run before either of them.
	 */
	private Activity 		m_context;
	private BillingListener m_listener;
	private String 			m_galneniaID;
	private String 			m_galneniaToken;
	private String 			m_platform;
	private String 			m_distribution;
	private String 			m_purchaseURL;
		
	/**
	 * Receives a one-element array wrapping the whole server response each time an element of
	 * receipt_result has result_code 0; it is called on the worker thread running requestWebAPI.
	 */
	public static interface BillingListener {
		public void onPurchaseFinished(JSONArray args);
	}
	
	/**
	 * Off by default, so LogOut prints nothing until setLogger(true).
	 */
	private boolean isLogger = false;
	public void setLogger(boolean log) { isLogger = log; }
	public void LogOut(String token, String msg) {
		if(isLogger) {
			Log.d(token, msg);
		}
	}	

	/**
	 * 課金処理に必要な情報を設定する.
	 */
	public void setup(
			Activity context,  
			BillingListener listener, 
			String galneniaID, 
			String galneniaToken, 
			String platform,
			String distribution,
			String purchaseURL
			) {
		this.m_context 		  = context;
		this.m_listener       = listener;
		this.m_galneniaID 	  = galneniaID;
		this.m_galneniaToken   = galneniaToken;
		this.m_platform  	  = platform;
		this.m_distribution   = distribution;
		this.m_purchaseURL    = purchaseURL;
	}
	

	
	/**
	 * Google Play用のセットアップ処理.
	 * 
	 * @param activity アクティビティ
	 * @param base64EncodedPublicKey デベロッパーIDに対する "Google Play用認証キー" （※Base64形式）
	 * @return Google Playの初期化に成功するとtrue
	 */
	public boolean create(Activity activity, String base64EncodedPublicKey, String[] inapp_productIDs, String[] subs_productIDs) {
		// Only an exception from the helper's constructor or from startSetup makes this false; a
		// setup failure reported later through the callback still leaves the return value true and
		// just skips the inventory query.
		boolean ret = true;
		Inventory.setupSku(inapp_productIDs, subs_productIDs);
		
		try {
			mKey = base64EncodedPublicKey;
			// Create the helper, passing it our context and the public key to verify signatures with
			LogOut(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(activity, mKey);
			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			LogOut(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					LogOut(TAG, "Setup finished.");
					if (result.isSuccess()) {
						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						LogOut(TAG, "Setup successful. Querying inventory.");
						// The inventory arrives in mGotInventoryListener, which stores it for
						// price lookups and then starts the retry query.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Google Play用の破棄処理.
	 */
	public void dispose() {
		LogOut(TAG, "Destroying helper.");

		// The null check lets dispose be called twice; afterwards purchase and onActivityResult
		// return false and retryRemainedPurchases does nothing.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	/**
	 * 未消費のアイテムを再度消費処理.
	 */
	public void retryRemainedPurchases() {
		LogOut(TAG, "retryRemainedPurchases");
		if (mHelper != null) {
			try {
				// Second inventory query, answered by mRetryInventoryListener; any exception from
				// the helper is dropped, so a failed query only leaves the remaining purchases for
				// a later call.
				mHelper.queryInventoryAsync(false, mRetryInventoryListener);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 商品のIDと価格をファイルに保存しておく.
	 * @param purchase
	 */
	private void putConsumeInfo(Purchase purchase) {
		
		BufferedWriter bw = null;
		FileWriter fw = null;
		try {
			 // Written only when USE_WRITE_DEBUG_INFO is true; FileWriter without append replaces
			 // the file, so it holds just the latest purchase.
			 File file = new File(SDCardConnector.GetFilePath(), "consume_information.txt");
			 fw = new FileWriter(file);
			 bw = new BufferedWriter(fw);
			 
			 String id = purchase.getSku();
			 
			 String price_str = getSkuPrice(id);
			 
			 bw.write("sku=" + id);
			 bw.newLine();
			 bw.write("price=" + price_str);
			 bw.newLine();
			 bw.write("price_f=" + (float)Double.parseDouble(price_str));
			 bw.newLine();
			 bw.write("curency=" + getSkuPriceCurency(id));
			 bw.newLine();
			 bw.write("json=" + purchase.mOriginalJson);
			 bw.newLine();
			 
		}
		catch (IOException e){
			e.printStackTrace();
		}
		finally {
			
			if(bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				
			if(fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		
		return;
	}
	
	/**
	 * consume 処理.
	 * (mPurchaseFinishedListener , mRetryInventoryListener から呼ばれる)
	 * 1.WebAPIをリクエスト.
	 * 2.成功したらConsumeする.
	 */
	private void commonConsume(Purchase purchase) {
		// Stays all zero if requestWebAPI never reads a result_code, for example when the purchase
		// is null or the receipt_result_code is not 0.
		int [] code = {0,0,0};
		
		if(USE_WRITE_DEBUG_INFO) {
			putConsumeInfo(purchase);
		}
		
		// Consumption waits for the server to accept the receipt; on false the purchase stays
		// owned and is handed back by the next retryRemainedPurchases pass.
		if (requestWebAPI(purchase, code)) {
			// WebAPI Return Success Code.
			if(mHelper != null) {
				try {
					// Runs on the worker thread that called commonConsume; an IabException is
					// dropped, which leaves the purchase owned for a later retry.
					mHelper.consume(purchase);
				} catch (IabException e1) {
				}
			}
		
			if(USE_GALNENIA_CONSUME) {
				String id = purchase.getSku();
		
				String currencyCode = getSkuPriceCurency(id);
				String price  = getSkuPrice(id);
				// Stays 0.0 when the price string is not a plain number, since the catch below
				// keeps the initial value; the missing-price default "0" parses to 0.0 as well.
				float  revenue= 0.0f;
		
				try {
					revenue = (float)Double.parseDouble(price);
				}
				catch(NumberFormatException e) {
					e.printStackTrace();
				}
		
				// code[0] is still 0 when the response had no parsable result_code, e.g. a
				// receipt_result_code of 20001, which requestWebAPI still reports as success.
				if(code[0] != 0) {
					
					switch(code[1]) {
					case RECEIPT_RESULT_CODE_SUCCESS:
						switch(code[2]) {
						case RESULT_CODE_SUCCESS:
							//課金完了
							break; 
							
						case RESULT_CODE_DISABLE_USER:
							//無効なユーザー
							break; 
							
						case RESULT_CODE_ERROR_REGIST_RECEIPT:
						case RESULT_CODE_ERROR_REGIST_COURSE:
						case RESULT_CODE_ERROR_REGIST_COIN:
							//サーバエラー
							break; 
							
						case RESULT_CODE_DISABLE_GALNENIA_ID:
						case RESULT_CODE_NOTREGISTERED_GALNENIA_ID:
						case RESULT_CODE_NOTFOUND_RECEIPT:
							//GalneniaID・レシートのエラー
							break; 
						}
						break; 

					case RECEIPT_RESULT_CODE_ERROR_UNKNOWN:
						//内部エラー
						break; 
						
					case RESULT_CODE_ALREADY_REGISTERED_RECEIPT:
					case RESULT_CODE_ALREADY_REGISTERED_COURSE:
					case RESULT_CODE_ALREADY_CANCELED:
						//課金時エラー
						break; 
					}
				}
			}
		} 
	}
	
	/**
	 * QueryInventoryFinished callback.
	*/
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs for the inventory query started in create; a failure leaves mInventory null, so
		// prices read as "0" and the retry pass is skipped.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogOut(TAG, "onQueryInventoryFinished");
		
			if(USE_WRITE_DEBUG_INFO) { writeNonConsumedInfo(inventory); }
		
			if (result.isFailure()) {
				LogOut(TAG, "onQueryInventoryFinished failed");
			} else {
				// Stored before the retry query so that commonConsume can look up price and
				// currency for the purchases it resubmits.
				mInventory = inventory;
				retryRemainedPurchases();
			}
		}
	};
	
	/**
	 * Consume回復用.
	*/
	private IabHelper.QueryInventoryFinishedListener mRetryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Calls commonConsume for each owned purchase, one after another on a single new thread,
		// because requestWebAPI blocks on network I/O; a purchase whose registration or consume
		// fails stays in the inventory for the next pass.
		public void onQueryInventoryFinished(IabResult result,
				final Inventory inventory) {
			LogOut(TAG, "onQueryInventoryFinished:retry");
	
			if (result.isFailure()) {
				LogOut(TAG, "onQueryInventoryFinished:failed");
		
			} else {
				if (inventory != null){
					new Thread( new Runnable() {
						
						public void run() {
							List<Purchase> remainedList = inventory.getAllPurchases();
							if (remainedList != null) {
								for (int i = 0; i < remainedList.size(); i++) {
									final Purchase purchase = remainedList.get(i);
									if (purchase != null) {
										  LogOut(TAG, "onQueryInventoryFinished:commonConsume:"+i);
										  commonConsume(purchase);
									}
								}
							}
						}
					}).start();
				}
			}
		}
	};
		
	/**
	 * Purchase Finished callback
	 * onActivityResultで呼ばれる...
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
			LogOut(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
			if(USE_WRITE_DEBUG_INFO) {
				writePurchaseInfo(result,purchase);
			}
			
			// A null purchase means the flow produced nothing to register, so the code falls back
			// to resubmitting whatever is still owned.
			if (purchase != null) {
				// requestWebAPI does blocking network I/O, which Android does not allow on the main thread.
				new Thread(new Runnable() {
					public void run() {
						commonConsume(purchase);
					}
				}).start();
			} else {
				retryRemainedPurchases();
			}
		}
	};
	
	/**
	 *  Consume Finished callback
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogOut(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			mConsumeFinishedListener.onConsumeFinished(purchase, result);
		}
	};

	/**
	 * Inventoryから、SkuDetailsを取得する
	 * @param id アイテムID
	 * @return SkuDetails
	 */
	private final SkuDetails getSkuDetails(String id) {
		// Null before the first successful inventory query or for an ID the inventory lacks;
		// getSkuPrice and getSkuPriceCurency turn that into their defaults.
		return (mInventory != null) ? mInventory.getSkuDetails(id) : null;
	}
	
	/**
	 * SkuDetailsから、アイテムの現地通貨価格を取得する
	 * 
	 * @param id アイテムID
	 * @return アイテムの現地通貨価格（未初期化時は "0"）
	 */
	private String getSkuPrice(String id) {
		SkuDetails details = getSkuDetails(id);
		if(details != null) return details.getPrice();
		return "0";
	}
	
	/**
	 * SkuDetailsから、アイテムの通貨コードを取得する
	 * 
	 * @param id アイテムID
	 * @return アイテムの通貨コード
	 */
	private final String getSkuPriceCurency(String id) {
		SkuDetails details = getSkuDetails(id);
		if(details != null) return details.getPriceCurency();
		return "";
	}
	
	
    /**
     * The gate checks subscription support for every item_type, so on a device without it even
     * "inapp" purchases return false. Returns true once the flow is launched; the outcome arrives
     * later through onActivityResult.
     */
    public boolean purchase(final String productID, final String item_type, final String extra_data) {
		LogOut(TAG, "start purchase()");

		if (mHelper == null) {
			LogOut(TAG, "mHelper==null");
		} else if (!mHelper.subscriptionsSupported()) {
			LogOut(TAG, "subscriptionsSupported error");
		} else {
			final String extra_str =(extra_data  != null) ? extra_data : "";
			LogOut(TAG, "Launching purchase flow.");

			try {
				// Any exception from the launch is swallowed and reported as false.
				mHelper.launchPurchaseFlow(m_context, productID, item_type, RC_REQUEST, mPurchaseFinishedListener, extra_str);
				return true;
			} catch (Exception e) {
			}
		}
		
		return false;
	}
	
    /**
     * Dumps every purchase in the inventory's map to non_consumed.txt as a three-line block each,
     * replacing the file on every query; called only when USE_WRITE_DEBUG_INFO is true.
     */
    private void writeNonConsumedInfo(Inventory inventory) {
    	
    	if(inventory == null) {
    		return;
    	}
    	
		BufferedWriter bw2 = null;
		FileWriter fw2 = null;
		
		try {
			File file2 = new File(SDCardConnector.GetFilePath(), "non_consumed.txt");
			fw2 = new FileWriter(file2);
			bw2 = new BufferedWriter(fw2);
			
			if(!inventory.mPurchaseMap.isEmpty()) {
				Set<String> s = inventory.mPurchaseMap.keySet();
				Iterator<String> it = s.iterator();
				while(it.hasNext()) {
					String key = it.next();
					Purchase p = inventory.mPurchaseMap.get(key);
					if(p != null) {
						bw2.write("order_id=" + p.getOrderId());
						bw2.newLine();
						bw2.write("orginal_json=" + p.getOriginalJson());
						bw2.newLine();
						bw2.write("signature=" + p.getSignature());
						bw2.newLine();
					}
				}
			}
		 }
		 catch (IOException e){
			 e.printStackTrace();
		 }
		 finally {
			if(bw2 != null) {
				try {
					bw2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(fw2 != null) {
				try {
					fw2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Writes the raw response and then each code it can parse; a JSON error stops the parsing, but
     * the trailing separator is still written.
     */
    private void putWebAPIInfo(String json) {
		BufferedWriter bw3 = null;
		FileWriter fw3 = null;

		try {
			File file3 = new File(SDCardConnector.GetFilePath(), "webapi_purchase.txt");
			fw3 = new FileWriter(file3);
			bw3 = new BufferedWriter(fw3);

			bw3.write("json=" + json);
			bw3.newLine();

			bw3.write("json_parse---");
			bw3.newLine();

			try {
				final JSONObject jObject = new JSONObject(json);

				int r1 = jObject.getInt("receipt_result_code");

				bw3.write("receipt_result_code=" + r1);
				bw3.newLine();

				final JSONArray jTransactionsArray = jObject.optJSONArray("receipt_result");

				if (jTransactionsArray != null) {
					int numTransactions = jTransactionsArray.length();

					for (int i = 0; i < numTransactions; i++) {
						final JSONObject jElement = jTransactionsArray.optJSONObject(i);

						if (jElement != null) {
							int r2 = jElement.getInt("result_code");

							bw3.write("result_code=" + r2);
							bw3.newLine();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			bw3.write("------");
			bw3.newLine();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			if (bw3 != null) {
				try {
					bw3.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fw3 != null) {
				try {
					fw3.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	
    } 
	/**
	 * WebAPIをコールする
	 * @param purchase 購入情報
	 * @param code 
	 * code[0]:result_codeを受信したら1
	 * code[1]:receipt_result_code
	 * code[2]:result_code
	 *   
	 * @return success = true / failed =false.
	 */
    public boolean requestWebAPI(Purchase purchase, int [] code) {

    	// A null purchase fails without touching code, so code[0] stays 0.
    	if( purchase == null ) {
    		return false;
    	}
		
		StringBuffer receipt_data = new StringBuffer();
		receipt_data.setLength(0);
		receipt_data.append('{');
		receipt_data.append("\"orderId\":\"" + purchase.getOrderId() + "\",");
		receipt_data.append("\"packageName\":\"" + purchase.getPackageName() + "\",");
		receipt_data.append("\"productId\":\"" + purchase.getSku() + "\",");
		receipt_data.append("\"purchaseTime\":" + Long.toString(purchase.getPurchaseTime()) + ",");
		receipt_data.append("\"purchaseState\":" + Integer.toString(purchase.getPurchaseState()) + ",");
		receipt_data.append("\"developerPayload\":\"" + purchase.getDeveloperPayload() + "\",");
		receipt_data.append("\"purchaseToken\":\"" + purchase.getToken() + "\"");
		receipt_data.append('}');
		
		LogOut(TAG, "recipt=" + receipt_data.toString());

		if (receipt_data.length() == 0) {
			return false;
		}

		// Up to three attempts. Only failures while opening the connection, writing the body or
		// reading the reply move on to the next attempt; a bad URL, an encoding failure or an
		// unparsable reply returns false at once.
		int _retry_limit = 3;

		for (int retry = 0; retry < _retry_limit; retry++) {
			boolean success1 = false;
			boolean success2 = false;
			
			URL url = null;
			try {
				url = new URL(m_purchaseURL);
			} catch (MalformedURLException e) {
			}
			
			if (url == null) {
				return false;
			}
			
			String urlSignature = null;
			try {
				// URL-encoded because the signature goes into a form-style body, where characters
				// such as + or = would otherwise be read as separators or spaces.
				urlSignature = URLEncoder.encode(purchase.getSignature(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			
			if (urlSignature == null) {
				return false;
			}
			
			URLConnection con = null;
			OutputStreamWriter ow = null;
			BufferedWriter bw = null;
			try {
				con = url.openConnection();
			} catch (IOException e) {
				continue;
			}
		
			try {
				// setDoOutput makes the request a POST; the fields are written in this order as
				// one body, and the writer is closed before the reply is read.
				con.setDoOutput(true);
				ow = new OutputStreamWriter(con.getOutputStream());
				bw = new BufferedWriter(ow);
				
				String sendMsg1 = "platform_code=" + m_platform;
				String sendMsg2 = "&distribution_code=" + m_distribution;
				String sendMsg3 = "&galnenia_id=" + m_galneniaID;
				String sendMsg4 = "&galnenia_token=" + m_galneniaToken;
				String sendMsg6 = "&signature=" + urlSignature;
				String sendMsg7 = "&receipt_data="	+ purchase.getOriginalJson();

				bw.write(sendMsg1);
				bw.write(sendMsg2);
				bw.write(sendMsg3);
				bw.write(sendMsg4);
				bw.write(sendMsg6);
				bw.write(sendMsg7);
				LogOut(TAG, "receipt_data=" + purchase.getOriginalJson());

				// Set only after every field is written, so a write error skips the read and moves
				// to the next attempt.
				success1 = true;
			} 
			catch (IOException e) {
			} 
			finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (ow != null) {
					try {
						ow.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			InputStreamReader ir = null;
			BufferedReader br = null;
			StringBuffer response = new StringBuffer();
			
			if( success1 ) {
				try {
					ir = new InputStreamReader(con.getInputStream());
					br = new BufferedReader(ir);
					String res;
					while( (res = br.readLine()) != null ) {
						response.append(res);
					}
					success2 = true;
				} catch(IOException e) {
					e.printStackTrace();
				}
				finally {
					if( br != null ) 
						try { br.close(); } catch (IOException e) { e.printStackTrace(); }
					if( ir != null )
						try { ir.close(); } catch (IOException e) { e.printStackTrace(); }
					((HttpURLConnection) con).disconnect();
				}
			}
			
			if( success2 ) {
				JSONObject jObject = null;
				
				int r1;	// receipt_result_code
				
				try {
					// A missing or non-integer receipt_result_code also lands in the catch and
					// returns false without another attempt.
					jObject = new JSONObject(response.toString());
					r1 = jObject.getInt("receipt_result_code");
					
					if(USE_WRITE_DEBUG_INFO) {
						putWebAPIInfo(response.toString());
					}
				} catch (JSONException e) {
					return false;
				}
				
				final JSONArray jTransactionsArray = jObject.optJSONArray("receipt_result");
				int numTransactions = 0;
			
				// Example: {"receipt_result_code":0,"receipt_result":[{"result_code":40001}]} sets
				// code to {1,0,40001} and returns true, so the purchase is consumed; a
				// receipt_result_code of 20001 skips the array and returns true with code
				// untouched.
				switch(r1) {
				// 正常にレスポンス取得出来　受信したデータにエラーなし
				case RECEIPT_RESULT_CODE_SUCCESS: 
					if (jTransactionsArray != null) {
						numTransactions = jTransactionsArray.length();
					}
					
					for (int i = 0; i < numTransactions; i++) {
						final JSONObject jElement = jTransactionsArray.optJSONObject(i);
						
						if (jElement != null) {
							int r2; // result_code
						
							try {
								r2 = jElement.getInt("result_code");
							} 
							catch (JSONException e) {
								continue;
							}
							
							// Overwritten for each element, so after the loop code holds the last
							// parsed result_code.
							code[0] = 1; // true
							code[1] = r1; // receive_code
							code[2] = r2; // result_code

							switch(r2) {
							// 受信したデータにエラーなし :有効なデータ,response of jsonArray.
							case RESULT_CODE_SUCCESS: 
								// The listener receives the whole response object, not just this
								// element, once for each element with result_code 0.
								JSONArray jarray = new JSONArray();
								try {
									jarray.put(0, jObject);
									m_listener.onPurchaseFinished(jarray);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								break; 
								
							// 不明なエラー
							case RESULT_CODE_UNKNOWN:
							// 無効なユーザー
							case RESULT_CODE_DISABLE_USER:
								// Returning here stops the loop, so later elements are not
								// examined and the caller does not consume the purchase.
								return false;
								
							// サーバエラー 
							case RESULT_CODE_ERROR_REGIST_RECEIPT:
							case RESULT_CODE_ERROR_REGIST_COURSE:
							case RESULT_CODE_ERROR_REGIST_COIN:
								return false;
							}
						}
					} 
					
					// Reached when no element failed, including when the receipt_result array is
					// empty or missing.
					return true;
					
				// 内部エラー
				case RECEIPT_RESULT_CODE_ERROR_UNKNOWN: 		
					return false;
					
				default:
					return true;
				}
			}
		}
		// Reached only when all three attempts failed before a reply could be read.
		return false;
	}

	/**
	 * 処理結果をファイルに保存.
	 * @param result
	 * @param purchase
	 */
	private void writePurchaseInfo(IabResult result, Purchase purchase) {
		// Records the flow result in purchase.txt, replaced on every call; called only when
		// USE_WRITE_DEBUG_INFO is true.
		BufferedWriter bw = null;
		FileWriter fw = null;
		try {
			File file = new File(SDCardConnector.GetFilePath(), "purchase.txt");
			fw = new FileWriter(file);
			bw = new BufferedWriter(fw);
			
			if(result.isSuccess()) {
				bw.write("order_id=" + purchase.getOrderId());
				bw.newLine();
				bw.write("original_json=" + purchase.getOriginalJson());
				bw.newLine();
			}
			else {
				bw.write("order_id=error");
				bw.newLine();
				bw.write("reason=" + result.getMessage());
				bw.newLine();
			}
		 }
		 catch (IOException e){
			 e.printStackTrace();
		 }
		 finally {
			if(bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	
	
	/**
	 * The activity must forward its onActivityResult here for mPurchaseFinishedListener to run;
	 * returns false when the helper is gone, and otherwise whether the helper handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		LogOut(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		if (mHelper == null) return false;

		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
