/*
 * Drives a login, registration, password-reset and payment dialog as one activity whose screen is
 * chosen by an integer state. onCreate picks the login-method chooser or the payment screen from
 * the intent extras. Every later move goes through setState, which loads that state's layout and
 * calls setContentElement to look up views by resource name, attach click handlers and disable
 * them all; setState then re-enables the controls that state uses. Button handlers check their
 * input locally, hand requests to IxvatraAuthPayUtils and switch to a running state; the public
 * methods onLoginSuccess, onLoginFail, onError, onPaySuccess and onPayFail move the state on from
 * there. Handler polls on 500 ms ticks delay the automatic login choice and the close after
 * auto-login, a one-minute Handler re-allows verification requests, and reaching STATE_OFFFOCUS
 * finishes the activity.
 */
package com.ixvatra.xiaoyouauthpaysdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatra.xiaoyouauthpaysdk.utils.Debug;
import com.ixvatra.xiaoyouauthpaysdk.utils.XY_Constants;
import com.ixvatra.xiaoyouauthpaysdk.utils.IxvatraAuthPayUtils;

import java.util.ArrayList;

public class SdkActivity extends Activity{
	/**
	 * Starts at STATE_OFFFOCUS, the same value that closes the activity, so LoginSelect and pay
	 * act only on a fresh activity. setState ignores a move to the state already held.
	 */
	private int m_iCurrentState = STATE_OFFFOCUS;
	
	/**
	 * STATE_LOGIN_RUNNING, STATE_REGISTER_RUNNING, STATE_FORGOTPASSWORD_RUNNING, STATE_PAY_RUNNING
	 * and STATE_LOGIN_WEIXIN_RUNNING keep the previous layout with all its controls disabled,
	 * while STATE_AUTOLOGIN_RUNNING loads its own layout. STATE_CANCEL is only passed through on
	 * the way to STATE_OFFFOCUS.
	 */
	private static final int STATE_OFFFOCUS	= 0;//当前未处于聚焦
	private static final int STATE_AUTOLOGIN_RUNNING	= 1;
	private static final int STATE_LOGIN					= 2;
	private static final int STATE_LOGIN_RUNNING			= 3;
	private static final int STATE_REGISTER					= 4;
	private static final int STATE_REGISTER_RUNNING			= 5;
	private static final int STATE_FORGOTPASSWORD			= 6;
	private static final int STATE_FORGOTPASSWORD_RUNNING	= 7;
	private static final int STATE_PAY						= 8;
	private static final int STATE_PAY_RUNNING				= 9;
	private static final int STATE_CANCEL					= 10;
	private static final int STATE_LOGIN_SELECT				= 11;
	private static final int STATE_LOGIN_WEIXIN_RUNNING		= 12;
	
	/**
	 * Inclusive limits: an account of 6 to 12 characters and a password of 6 to 20 pass. So
	 * "abc12" (5 characters) or a 21-character password shows the length error. The same account
	 * range is checked before a verification code is requested.
	 */
	private static int ACCOUNT_MIN_LENGTH = 6;
	private static int ACCOUNT_MAX_LENGTH = 12;
	
	private static int PASSWORD_MIN_LENGTH = 6;
	private static int PASSWORD_MAX_LENGTH = 20;
	
	private ImageButton m_ChangeAccount_btn;
	private ImageButton m_Register_btn;
	private ImageButton m_ChangePassword_btn;
	
	private ImageButton m_Login_btn;
	private ImageButton m_NewRegisterPage_btn;
	private ImageButton m_ForgotPasswordPage_btn;
	private ImageButton m_GetVerification_btn;
	private ImageButton m_Ali_Pay_btn;
	private ImageButton m_Wx_Pay_btn;
	private ImageButton m_Close_btn;
	private ImageButton m_Back_btn;
	
	private TextView m_Pay_Product_Name_Text;
	private TextView m_Pay_Price_Text;
	
	private ImageButton m_Login_Select_Xy_btn;
	private ImageButton m_Login_Select_Wx_btn;
	
	/**
	 * Intent extras read in onCreate. The payment screen shows product name and price from it, and
	 * each pay button reads order id, product name, description, price and id from it at click
	 * time.
	 */
	private Bundle m_bundle;
	
	private EditText m_AccountInput;
	private EditText m_PasswordInput;
	private EditText m_NewAccountInput;
	private EditText m_NewPasswordInput;
	private EditText m_VerificationInput;
	private TextView m_AutoLogin_UserAccount_Text;
	/**
	 * Last account typed into a form, saved when login, register, change password or get-code is
	 * pressed. Entering the login, register or forgot-password screen writes it back into that
	 * screen's account field, so a typed account carries across screens only after one of those
	 * presses.
	 */
	private String m_sAccount;
	
	/**
	 * m_bAllowVerification is cleared when a code is requested and set again by a runnable posted
	 * on m_AllowVerificationHandler 60000 ms later. While it is cleared, the get-code button only
	 * shows the failure message.
	 */
	private Handler m_AllowVerificationHandler;
	private Boolean m_bAllowVerification = true;
	
	/**
	 * State of the close poll after auto-login: the flag is set by onLoginSuccess, and the timer
	 * counts elapsed milliseconds in 500 ms steps.
	 */
	private Boolean m_bAutoLoginResult = false;
	private Handler m_AutoLoginWaitHandler;
	private int m_AutoLoginWaitTimer = 0;
	
	/**
	 * State of the automatic choice poll: LoginSelect sets the flag when a login history exists,
	 * and either login-select button clears it.
	 */
	private Boolean m_bAutoLoginSelectFlag = false;
	private Handler m_AutoLoginSelectWaitHandler;
	private int m_AutoLoginSelectWaitTimer = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The function extra selects the first screen. Any other value sets no layout and leaves
		// the state at STATE_OFFFOCUS.
		m_bundle = this.getIntent().getExtras();
		if(m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_FUNCTION).equals(XY_Constants.IXVATRA_ACTIVITY_LOGIN))
		{
			LoginSelect();
		}
		else if(m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_FUNCTION).equals(XY_Constants.IXVATRA_ACTIVITY_PAY))
		{
			pay();
		}
    }
    
    /**
     * Back on the register or forgot-password screen returns to the login form. In STATE_LOGIN,
     * STATE_AUTOLOGIN_RUNNING and the form and pay running states, the key is consumed with no
     * action and false is returned. In STATE_LOGIN_SELECT, STATE_PAY and
     * STATE_LOGIN_WEIXIN_RUNNING, and for other keys, Activity's default handling decides.
     */
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event){
		boolean bHandled = false;
		if(iKeyCode == KeyEvent.KEYCODE_BACK){
			if(m_iCurrentState == STATE_REGISTER || m_iCurrentState == STATE_FORGOTPASSWORD){
				setState(STATE_LOGIN);
			}
			else if(m_iCurrentState == STATE_LOGIN
				|| m_iCurrentState == STATE_AUTOLOGIN_RUNNING || m_iCurrentState == STATE_LOGIN_RUNNING 
				|| m_iCurrentState == STATE_REGISTER_RUNNING || m_iCurrentState == STATE_FORGOTPASSWORD_RUNNING 
				|| m_iCurrentState == STATE_PAY_RUNNING){
				// back key is swallowed in these states
			}
			else{
				bHandled = super.onKeyDown(iKeyCode, event);
			}
		}
		else{
			bHandled = super.onKeyDown(iKeyCode, event);
		}
		return bHandled;
    }
    
    /**
     * Rebinds every field to the view of the current layout, looked up by resource name. A view
     * absent from the layout leaves its field null, so each later use checks for null. All buttons
     * and inputs end disabled, and setState must enable the ones its state needs after this call
     * returns. The auto-login checkbox is reloaded from config each time.
     */
    private void setContentElement(){
    	// Every state change that reaches this method drops the pending auto-login poll. The
    	// one-minute re-enable of verification requests is dropped only when the activity closes,
    	// so that a change of screen within the minute doesn't block code requests for good.
    	if(m_AllowVerificationHandler != null && m_iCurrentState == STATE_OFFFOCUS){
    		m_AllowVerificationHandler.removeCallbacksAndMessages(null);
    	}
    	if(m_AutoLoginWaitHandler != null){
    		m_AutoLoginWaitHandler.removeCallbacksAndMessages(null);
    	}
    	
    	m_ChangeAccount_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_CHANGE_ACCOUNT_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_ChangeAccount_btn != null){
    		m_ChangeAccount_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onChangeAccountBtnClick();
						}
			});
			m_ChangeAccount_btn.setEnabled(false);
		}
    	
    	m_Register_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_NEW_REGISTER_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Register_btn != null){
    		m_Register_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onRegisterBtnClick();
						}
			});
			m_Register_btn.setEnabled(false);
		}

		m_ChangePassword_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_CHANGE_PASSWORD_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_ChangePassword_btn != null){
    		m_ChangePassword_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onChangePasswordBtnClick();
						}
			});
			m_ChangePassword_btn.setEnabled(false);
		}
    	
    	m_Login_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_LOGIN_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Login_btn != null){
    		m_Login_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onLoginBtnClick();
						}
			});
			m_Login_btn.setEnabled(false);
			
			// Only on layouts with a login button: when saved accounts exist, the account field,
			// cast here to AutoCompleteTextView, suggests them from the first typed character.
			ArrayList<String> AccountList = IxvatraAuthPayUtils.CheckLocalAccount();
		    if(!AccountList.isEmpty()){
		    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_LAYOUT_NAME_ACCOUNT_LIST, XY_Constants.IXVATRA_LAYOUT_DEF_TYPE, this.getPackageName()), AccountList);
				AutoCompleteTextView AccountTextView = (AutoCompleteTextView)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_ACCOUNT_INPUT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
				AccountTextView.setAdapter(adapter);
				AccountTextView.setThreshold(1);
		    }
		}
    	m_NewRegisterPage_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_NEW_REGISTER_PAGE, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_NewRegisterPage_btn != null){
    		m_NewRegisterPage_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onNewRegisterPageBtnClick();
						}
			});
			m_NewRegisterPage_btn.setEnabled(false);
		}
    	
    	m_ForgotPasswordPage_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_FORGOTPASSWORD_PAGE, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_ForgotPasswordPage_btn != null){
    		m_ForgotPasswordPage_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onForgotPasswordPageBtnClick();
						}
			});
			m_ForgotPasswordPage_btn.setEnabled(false);
		}
		
		m_GetVerification_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_GET_VERIFICATION_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_GetVerification_btn != null){
    		m_GetVerification_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onGetVerificationBtnClick();
						}
			});
			m_GetVerification_btn.setEnabled(false);
		}
		
		m_Ali_Pay_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_ALI_PAY_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Ali_Pay_btn != null){
    		m_Ali_Pay_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onAliPayBtnClick();
						}
			});
			m_Ali_Pay_btn.setEnabled(false);
		}
		
		m_Wx_Pay_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_WX_PAY_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Wx_Pay_btn != null){
    		m_Wx_Pay_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onWxPayBtnClick();
						}
			});
			m_Wx_Pay_btn.setEnabled(false);
		}
		
		m_Close_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_CLOSE_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Close_btn != null){
    		m_Close_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Goes through STATE_CANCEL so the cancel is reported before the activity
						// closes.
						setState(STATE_CANCEL);
						}
			});
			m_Close_btn.setEnabled(false);
		}
		
		m_Back_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_BACK_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Back_btn != null){
    		m_Back_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The back button is enabled only on the register and forgot-password
						// screens, where onKeyDown handles the key itself, so the null event is
						// never passed on to Activity.
						onKeyDown(KeyEvent.KEYCODE_BACK, null);
						}
			});
			m_Back_btn.setEnabled(false);
		}
		
		m_Login_Select_Xy_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_LOGIN_SELECT_IXVATRA_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Login_Select_Xy_btn != null){
    		m_Login_Select_Xy_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onLoginSelectXyBtnClick();
						}
			});
			m_Login_Select_Xy_btn.setEnabled(false);
		}
		
		m_Login_Select_Wx_btn = (ImageButton)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_LOGIN_SELECT_WEIXIN_BTN, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
    	if(m_Login_Select_Wx_btn != null){
    		m_Login_Select_Wx_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onLoginSelectWxBtnClick();
						}
			});
			m_Login_Select_Wx_btn.setEnabled(false);
    	}

		m_Pay_Product_Name_Text = (TextView)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_PRODUCTNAME, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		m_Pay_Price_Text = (TextView)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_PRODUCT_PRICE, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		
		m_AutoLogin_UserAccount_Text = (TextView)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_AUTO_LOGIN_ACCOUNT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));	
		
		m_AccountInput = (EditText)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_ACCOUNT_INPUT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		if(m_AccountInput != null){
			m_AccountInput.setEnabled(false);
		}
		m_PasswordInput = (EditText)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_PASSWORD_INPUT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		if(m_PasswordInput != null){
			m_PasswordInput.setEnabled(false);
		}
		
		m_NewAccountInput = (EditText)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_NEW_ACCOUNT_INPUT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		if(m_NewAccountInput != null){
			m_NewAccountInput.setEnabled(false);
		}
		m_NewPasswordInput = (EditText)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_NEW_PASSWORD_INPUT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		if(m_NewPasswordInput != null){
			m_NewPasswordInput.setEnabled(false);
		}
		m_VerificationInput = (EditText)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_VERICATION_INPUT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		if(m_VerificationInput != null){
			m_VerificationInput.setEnabled(false);
		}
		
		CheckBox AutoLoginCheckBox = (CheckBox)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_AUTO_LOGIN_CHECK, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		if(AutoLoginCheckBox != null)
		{
			AutoLoginCheckBox.setChecked(IxvatraAuthPayUtils.CheckConfigAutoLogin());
		}
		CheckBox UserAgreementCheckBox = (CheckBox)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_USER_AGREEMENT_CHECK, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
	    
	    if(UserAgreementCheckBox !=null){
			// Re-checked each time the controls are rebound, including at the start of a register
			// request.
			UserAgreementCheckBox.setChecked(true);
		}
    }
    
    //////////////////控件状态变化///////////
    private void LoginSelect(){
		// Only a fresh activity shows the chooser. A history result of 0 or 1 names the last used
		// method: the matching text is shown and the 2 s automatic choice starts. Any other result
		// leaves the chooser waiting for a press.
		if(m_iCurrentState == STATE_OFFFOCUS){
			setState(STATE_LOGIN_SELECT);
			int result = IxvatraAuthPayUtils.CheckConfigLoginHistory();
			if(result == 0 || result == 1){
				TextView AutoLoginText = (TextView)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_AUTO_LOGIN_TEXT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
				String sTextID = XY_Constants.IXVATRA_STRING_AUTO_LOGIN_IXVATRA;
				if(result == 0){
					sTextID = XY_Constants.IXVATRA_STRING_AUTO_LOGIN_IXVATRA;
				}else if(result == 1){
					sTextID = XY_Constants.IXVATRA_STRING_AUTO_LOGIN_WEIXIN;
				}
				AutoLoginText.setText(this.getResources().getIdentifier(sTextID, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()));
				// The flag must be set after AutoLoginSelectWait, which clears it. In the other
				// order, the first 500 ms tick would find it cleared and end the poll.
				AutoLoginSelectWait();
				m_bAutoLoginSelectFlag = true;
			}
		}
	}
	
	/**
	 * Reached from the Xy choice. When AutoLogin returns true, the auto-login screen is shown and
	 * the close poll starts; when it returns false, the account and password form is shown.
	 */
	private void Login(){
		if(m_iCurrentState == STATE_LOGIN_SELECT){
			if(IxvatraAuthPayUtils.AutoLogin(this)){
				// setState runs before AutoLoginWait because setContentElement removes the
				// callbacks of m_AutoLoginWaitHandler. The handler created afterwards keeps its
				// runnable.
				setState(STATE_AUTOLOGIN_RUNNING);
				AutoLoginWait();
			}
			else{
				setState(STATE_LOGIN);
			}
		}
	}
	
	private void AutoLoginWait(){
		m_bAutoLoginResult = false;
		m_AutoLoginWaitTimer = 0;
		m_AutoLoginWaitHandler = new Handler();
        m_AutoLoginWaitHandler.postDelayed(new Runnable(){  
            	@Override  
            	public void run() {  
            		// Closing needs both a success and at least four ticks (2000 ms), so the
            		// auto-login screen stays up at least 2 s. A success at 700 ms closes at the
            		// 2000 ms tick, and one at 3100 ms closes at the 3500 ms tick. Without a
            		// success the poll repeats until a state change removes its callbacks.
            		m_AutoLoginWaitTimer += 500;
            		if(m_bAutoLoginResult && m_AutoLoginWaitTimer >= 2000){
            			IxvatraAuthPayUtils.InformLoginSuccess();
            			setState(STATE_OFFFOCUS);
            		}
            		else{
            			m_AutoLoginWaitHandler.postDelayed(this, 500);
            		}
            	}  
    	}, 500);
	}
				
    /**
     * Dispatches on the state that sent the request. Form login, registration, password reset and
     * a login during payment report through InformLoginSuccess. Auto-login only sets
     * m_bAutoLoginResult for the close poll to act on. A Wx login reports through
     * InformWxLoginSuccess and closes. In any other state the call is ignored.
     */
    public void onLoginSuccess(String sRusult){
    	Debug.Log("SdkActivity onLoginSuccess m_iCurrentState" + m_iCurrentState);
    	if(m_iCurrentState == STATE_LOGIN_RUNNING
    		|| m_iCurrentState == STATE_REGISTER_RUNNING
    		|| m_iCurrentState == STATE_FORGOTPASSWORD_RUNNING
    		|| m_iCurrentState == STATE_PAY_RUNNING){
    		IxvatraAuthPayUtils.InformLoginSuccess();
    		// A success during payment reports the login but keeps the activity open until
    		// onPaySuccess or onPayFail.
    		if(m_iCurrentState != STATE_PAY_RUNNING){
    			setState(STATE_OFFFOCUS);
    		}
    	}
    	else if(m_iCurrentState == STATE_AUTOLOGIN_RUNNING){
    		m_bAutoLoginResult = true;
    	}
    	else if(m_iCurrentState == STATE_LOGIN_WEIXIN_RUNNING){
    		IxvatraAuthPayUtils.InformWxLoginSuccess();
    		setState(STATE_OFFFOCUS);
    	}
    }
    
    /**
     * Returns a failed login or auto-login to the login form, which also stops the close poll. A
     * failed register or reset returns to its own form, where m_sAccount refills the account
     * field. In STATE_LOGIN_WEIXIN_RUNNING, STATE_PAY_RUNNING or any other state, the state is
     * left as it is.
     */
    public void onLoginFail(String sError){
    	if(m_iCurrentState == STATE_AUTOLOGIN_RUNNING 
    		|| m_iCurrentState == STATE_LOGIN_RUNNING){
    		setState(STATE_LOGIN);
    	}
    	else if(m_iCurrentState == STATE_REGISTER_RUNNING){
    		setState(STATE_REGISTER);
    	}
    	else if(m_iCurrentState == STATE_FORGOTPASSWORD_RUNNING){
    		setState(STATE_FORGOTPASSWORD);
    	}
    }
    
    /**
     * Only reports the result; the one-minute block set when the code was requested stays either
     * way.
     */
    public void onGetVerification(Boolean bSuccess){
    	if(bSuccess){
    		Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_GET_VERIFICATION_RESULT_SUCCESS, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
    	}
    	else{
    		Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_GET_VERIFICATION_RESULT_FAIL, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
    	}
    }
    
    private void pay(){
		if(m_iCurrentState == STATE_OFFFOCUS){
			setState(STATE_PAY);
		}
	}
    
    /**
     * Closes from any state. onPayFail closes only from STATE_PAY_RUNNING, so in STATE_PAY it only
     * shows the message and leaves the payment choice open.
     */
    public void onPaySuccess(String sRusult){
    	Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_PAY_RESULT_SUCCESS, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
    	setState(STATE_OFFFOCUS);
    }
    
    public void onPayFail(String sError){
    	Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_PAY_RESULT_FAIL, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
    	if(m_iCurrentState == STATE_PAY_RUNNING){
    		setState(STATE_OFFFOCUS);
    	}
    }
    /////控件响应///////
    private void onLoginBtnClick(){
    	// Only the login form sends a login. The account is stored in m_sAccount before the length
    	// check, so a rejected account still reappears when the form is shown again.
    	if(m_iCurrentState == STATE_LOGIN){
    		if(m_AccountInput != null || m_PasswordInput != null){
				m_sAccount = m_AccountInput.getText().toString();
    			String sPassword = m_PasswordInput.getText().toString();
				if(m_sAccount.length() >= ACCOUNT_MIN_LENGTH 
					&& m_sAccount.length() <= ACCOUNT_MAX_LENGTH 
					&& sPassword.length() >= PASSWORD_MIN_LENGTH
					&& sPassword.length() <= PASSWORD_MAX_LENGTH){
						CheckBox AutoLoginCheckBox = (CheckBox)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_AUTO_LOGIN_CHECK, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
						// The auto-login choice is saved from the checkbox as it stands at the
						// press, before the request is sent.
						IxvatraAuthPayUtils.ChangeConfigAutoLogin(AutoLoginCheckBox.isChecked());
						IxvatraAuthPayUtils.Login(this, m_sAccount, sPassword);
						// The rebind that follows disables every control until onLoginSuccess,
						// onLoginFail or onError moves the state on, so a second press does
						// nothing.
						setState(STATE_LOGIN_RUNNING);
				}
				else{
					Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_PASSWORD_LENGTH, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
				}
    		}
			
    	}
    }
	
    private void onChangeAccountBtnClick(){
    	if(m_iCurrentState == STATE_AUTOLOGIN_RUNNING){
    		setState(STATE_LOGIN);
    	}
    }
    
    /**
     * Checks run in order: agreement box, account and password lengths, then code format. Each
     * failure shows its own message and sends nothing.
     */
    private void onRegisterBtnClick(){
    	if(m_iCurrentState == STATE_REGISTER){
			Debug.Log("onRegisterBtnClick");
			CheckBox UserAgreementCheckBox = (CheckBox)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_USER_AGREEMENT_CHECK, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
			// A layout without the agreement box skips this check.
			if(UserAgreementCheckBox != null){
				Debug.Log("UserAgreementCheckBox = " + UserAgreementCheckBox.isChecked());
				if(!UserAgreementCheckBox.isChecked()){
					Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_USERAGREEMENT, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			if(m_NewAccountInput != null || m_NewPasswordInput != null || m_VerificationInput != null){
				m_sAccount = m_NewAccountInput.getText().toString();
    			String sPassword = m_NewPasswordInput.getText().toString();
				String sVerification = m_VerificationInput.getText().toString();
				if(m_sAccount.length() >= ACCOUNT_MIN_LENGTH
					&& m_sAccount.length() <= ACCOUNT_MAX_LENGTH
					&& sPassword.length() >= PASSWORD_MIN_LENGTH
					&& sPassword.length() <= PASSWORD_MAX_LENGTH){
						// The code must have 1 to 6 characters, all letters or digits. "ab12"
						// passes, an empty code fails the pattern and "1234567" fails the length;
						// both failures show the same format message.
						if(sVerification.length() <= 6){
							if (sVerification.matches("[0-9a-zA-Z]+")){
								IxvatraAuthPayUtils.NewRegister(this, m_sAccount, sPassword, sVerification);
								setState(STATE_REGISTER_RUNNING);
							}
							else{
								Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_VERIFICATION_FORMAT, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
							}
						}
						else{
							Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_VERIFICATION_FORMAT, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
						}	
					}
				else{
					Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_PASSWORD_LENGTH, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
				}
    		}
    	}
    }
	
	/**
	 * Same flow as registration but without the agreement check, and the code must be exactly six
	 * digits. "123456" passes, while "ab1234" and "12345" fail.
	 */
	private void onChangePasswordBtnClick(){
    	if(m_iCurrentState == STATE_FORGOTPASSWORD){
			if(m_NewAccountInput != null || m_NewPasswordInput != null || m_VerificationInput != null){
				m_sAccount = m_NewAccountInput.getText().toString();
    			String sPassword = m_NewPasswordInput.getText().toString();
				String sVerification = m_VerificationInput.getText().toString();
				if(m_sAccount.length() >= ACCOUNT_MIN_LENGTH
					&& m_sAccount.length() <= ACCOUNT_MAX_LENGTH
					&& sPassword.length() >= PASSWORD_MIN_LENGTH
					&& sPassword.length() <= PASSWORD_MAX_LENGTH){
						if(sVerification.length() == 6){
							if (sVerification.matches("[0-9]+")){
								IxvatraAuthPayUtils.ChangePassword(this, m_sAccount, sPassword, sVerification);
								setState(STATE_FORGOTPASSWORD_RUNNING);
							}
							else{
								Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_VERIFICATION_FORMAT, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
							}
						}
						else{
							Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_VERIFICATION_FORMAT, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
						}	
					}
				else{
					Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_PASSWORD_LENGTH, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
				}
    		}
    	}
    }
	
	/**
	 * Both page buttons act only from the login form.
	 */
	private void onNewRegisterPageBtnClick(){
    	if(m_iCurrentState == STATE_LOGIN){
    		setState(STATE_REGISTER);
    	}
    }
	
	private void onForgotPasswordPageBtnClick(){
    	if(m_iCurrentState == STATE_LOGIN){
    		setState(STATE_FORGOTPASSWORD);
    	}
    }
	
	/**
	 * Works only on the register and forgot-password screens. It sends a request only for an
	 * account within the length limits and while no request is blocked.
	 */
	private void onGetVerificationBtnClick(){
    	if(m_iCurrentState == STATE_REGISTER || m_iCurrentState == STATE_FORGOTPASSWORD){
			if(m_bAllowVerification){
				if(m_NewAccountInput != null){
					m_sAccount = m_NewAccountInput.getText().toString();
					Debug.Log("onGetVerificationBtnClick = " + m_sAccount);
					if(m_sAccount.length() >= ACCOUNT_MIN_LENGTH && m_sAccount.length() <= ACCOUNT_MAX_LENGTH){
						IxvatraAuthPayUtils.GetVerification(this, m_sAccount);
						// The block is set before any response, so a failed request also waits the
						// full minute. Moving between the two screens keeps it running.
						m_bAllowVerification = false;
						Debug.Log("onGetVerificationBtnClick m_bAllowVerification = " + m_bAllowVerification);
						// allow a new request after one minute
						m_AllowVerificationHandler= new Handler();
            			m_AllowVerificationHandler.postDelayed(new Runnable(){  
                			@Override  
                			public void run() {  
                				AllowVerification(true);
                			}  
        				}, 60000);
					}
					else{
						Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_PASSWORD_LENGTH, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
					}
				}
			}
			else{
				Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_GET_VERIFICATION_RESULT_FAIL, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
			}
    	}
    }
	
	private void AllowVerification(Boolean bAllow){
		m_bAllowVerification = bAllow;
		Debug.Log("AllowVerification m_bAllowVerification = " + m_bAllowVerification);
	}
	
	/**
	 * The order data comes from the launching intent, not from views. STATE_PAY_RUNNING rebinds
	 * the payment screen with both pay buttons and the close button disabled, so a second order
	 * can't be started while one runs.
	 */
	private void onAliPayBtnClick(){
    	if(m_iCurrentState == STATE_PAY){
    		IxvatraAuthPayUtils.AliPay(this,
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_ORDER_ID),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRODUCT_NAME),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRODUCTDESCRIBTION),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRICE),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_ID));
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_PAY_ORDER_GENERATING, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
			setState(STATE_PAY_RUNNING);
    	}
    }
	
	/**
	 * Same as onAliPayBtnClick, but through WxPay.
	 */
	private void onWxPayBtnClick(){
    	if(m_iCurrentState == STATE_PAY){
    		IxvatraAuthPayUtils.WxPay(this,
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_ORDER_ID),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRODUCT_NAME),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRODUCTDESCRIBTION),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRICE),
				m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_ID));
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_PAY_ORDER_GENERATING, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
			setState(STATE_PAY_RUNNING);
    	}
    }
	
	private void onLoginSelectXyBtnClick(){
    	// Clearing the flag ends the pending AutoLoginSelectWait poll, so it chooses no login
    	// method after a button was pressed.
    	m_bAutoLoginSelectFlag = false;
		TextView AutoLoginText = (TextView)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_AUTO_LOGIN_TEXT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		AutoLoginText.setText("");
		// The state check stops a press made after the chooser was left, or an automatic choice
		// arriving late, from starting a second login.
		if(m_iCurrentState == STATE_LOGIN_SELECT){
    		Login();
    	}
    }
	
	/**
	 * Mirrors onLoginSelectXyBtnClick, but starts the Wx login and waits in
	 * STATE_LOGIN_WEIXIN_RUNNING with the chooser's buttons disabled.
	 */
	private void onLoginSelectWxBtnClick(){
    	m_bAutoLoginSelectFlag = false;
		TextView AutoLoginText = (TextView)findViewById(this.getResources().getIdentifier(XY_Constants.IXVATRA_ID_AUTO_LOGIN_TEXT, XY_Constants.IXVATRA_ID_DEF_TYPE, this.getPackageName()));
		AutoLoginText.setText("");
		if(m_iCurrentState == STATE_LOGIN_SELECT){
    		IxvatraAuthPayUtils.LoginWx(this);
			setState(STATE_LOGIN_WEIXIN_RUNNING);
    	}
    }
    
    //////状态变化///////
    private void setState(int iState){
    	// The state is assigned before the branch so that setContentElement sees the new state.
    	// For STATE_OFFFOCUS, that is what makes it remove the verification timer.
    	Debug.Log("SdkActivity: iState = " + iState);
    	if(m_iCurrentState != iState){
			m_iCurrentState = iState;
    		if(m_iCurrentState == STATE_OFFFOCUS){
				setContentElement();
    			// The rebind runs first so that pending Handler callbacks are removed before the
    			// activity finishes.
    			this.finish();
    		}
    		else if(m_iCurrentState == STATE_AUTOLOGIN_RUNNING){
    			setContentView(this.getResources().getIdentifier(XY_Constants.IXVATRA_LAYOUT_NAME_AUTOLOGIN, XY_Constants.IXVATRA_LAYOUT_DEF_TYPE, this.getPackageName()));
    			setContentElement();
    			// Only the change-account button is enabled here; it returns to the login form,
    			// which also stops the close poll.
    			if(m_ChangeAccount_btn != null){
					m_ChangeAccount_btn.setEnabled(true);
				}
				if(m_AutoLogin_UserAccount_Text != null){
					m_AutoLogin_UserAccount_Text.setText(IxvatraAuthPayUtils.getUserAccount());
				}
    		}
    		else if(m_iCurrentState == STATE_LOGIN){
    			setContentView(this.getResources().getIdentifier(XY_Constants.IXVATRA_LAYOUT_NAME_LOGIN_MAIN, XY_Constants.IXVATRA_LAYOUT_DEF_TYPE, this.getPackageName()));
    			setContentElement();
    			if(m_Login_btn != null){
					m_Login_btn.setEnabled(true);
				}
				if(m_NewRegisterPage_btn != null){
					m_NewRegisterPage_btn.setEnabled(true);
				}
				if(m_ForgotPasswordPage_btn != null){
					m_ForgotPasswordPage_btn.setEnabled(true);
				}
				if(m_AccountInput != null){
					m_AccountInput.setEnabled(true);
					// Refills the last saved account so it reappears after a failed login or a
					// return from another form. The password field stays empty.
					m_AccountInput.setText(m_sAccount);
				}
				if(m_PasswordInput != null){
					m_PasswordInput.setEnabled(true);
				}
				if(m_Close_btn != null){
					m_Close_btn.setEnabled(true);
				}
    		}
			else if(m_iCurrentState == STATE_REGISTER){
				setContentView(this.getResources().getIdentifier(XY_Constants.IXVATRA_LAYOUT_NAME_LOGIN_REGISTER, XY_Constants.IXVATRA_LAYOUT_DEF_TYPE, this.getPackageName()));
    			setContentElement();
    			if(m_Register_btn != null){
					m_Register_btn.setEnabled(true);
				}
				if(m_GetVerification_btn != null){
					m_GetVerification_btn.setEnabled(true);
				}
				if(m_NewAccountInput != null){
					m_NewAccountInput.setEnabled(true);
					m_NewAccountInput.setText(m_sAccount);
				}
				if(m_NewPasswordInput != null){
					m_NewPasswordInput.setEnabled(true);
				}
				if(m_VerificationInput != null){
					m_VerificationInput.setEnabled(true);
				}
				if(m_Back_btn != null){
					m_Back_btn.setEnabled(true);
				}
			}
			else if(m_iCurrentState == STATE_FORGOTPASSWORD){
				Debug.Log("setState = STATE_FORGOTPASSWORD");
				setContentView(this.getResources().getIdentifier(XY_Constants.IXVATRA_LAYOUT_NAME_LOGIN_FORGOTPASSWORD, XY_Constants.IXVATRA_LAYOUT_DEF_TYPE, this.getPackageName()));
    			setContentElement();
    			if(m_ChangePassword_btn != null){
					m_ChangePassword_btn.setEnabled(true);
				}
				if(m_GetVerification_btn != null){
					m_GetVerification_btn.setEnabled(true);
				}
				if(m_NewAccountInput != null){
					m_NewAccountInput.setEnabled(true);
					m_NewAccountInput.setText(m_sAccount);
				}
				if(m_NewPasswordInput != null){
					m_NewPasswordInput.setEnabled(true);
				}
				if(m_VerificationInput != null){
					m_VerificationInput.setEnabled(true);
				}
				if(m_Back_btn != null){
					m_Back_btn.setEnabled(true);
				}
			}
			else if(m_iCurrentState == STATE_PAY){
				setContentView(this.getResources().getIdentifier(XY_Constants.IXVATRA_LAYOUT_NAME_PAY_MAIN, XY_Constants.IXVATRA_LAYOUT_DEF_TYPE, this.getPackageName()));
    			setContentElement();
				if(m_Pay_Product_Name_Text != null){
					m_Pay_Product_Name_Text.setText(m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRODUCT_NAME));
				}
				if(m_Pay_Price_Text != null){
					m_Pay_Price_Text.setText(m_bundle.getString(XY_Constants.IXVATRA_ACTIVITY_PRICE));
				}
				if(m_Ali_Pay_btn != null){
					m_Ali_Pay_btn.setEnabled(true);
    			}
				if(m_Wx_Pay_btn != null){
					m_Wx_Pay_btn.setEnabled(true);
    			}
				if(m_Close_btn != null){
					m_Close_btn.setEnabled(true);
				}
    		}
			else if(m_iCurrentState == STATE_LOGIN_RUNNING
				|| m_iCurrentState == STATE_PAY_RUNNING
				|| m_iCurrentState == STATE_REGISTER_RUNNING
				|| m_iCurrentState == STATE_FORGOTPASSWORD_RUNNING){
				setContentElement();
			}
    		else if(m_iCurrentState == STATE_CANCEL){
    			// Reports the cancel, then closes through a nested setState call that sees
    			// STATE_CANCEL as current and so switches.
    			IxvatraAuthPayUtils.UserCancel("User Canceled");
				setState(STATE_OFFFOCUS);
    		}
			else if(m_iCurrentState == STATE_LOGIN_SELECT){
				setContentView(this.getResources().getIdentifier(XY_Constants.IXVATRA_LAYOUT_NAME_LOGIN_SELECT, XY_Constants.IXVATRA_LAYOUT_DEF_TYPE, this.getPackageName()));
				setContentElement();
				if(m_Login_Select_Xy_btn != null){
					m_Login_Select_Xy_btn.setEnabled(true);
				}
				if(m_Login_Select_Wx_btn != null){
					m_Login_Select_Wx_btn.setEnabled(true);
				}
			}
			else if(m_iCurrentState == STATE_LOGIN_WEIXIN_RUNNING){
				setContentElement();
			}
    	}
    }
	
	public void onError(String sErrorCode){
		// Codes 104 and 106 show the same message, and any code outside 101 to 109 shows the
		// generic one.
		if(sErrorCode.equals("101")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_EXIST, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("102")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_MOBLIE_EXIST, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("103")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_MAIL_EXIST, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("104")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_AUTH, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("105")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_PASSWORD, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("106")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_AUTH, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("107")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_ERROR, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("108")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_SERVER, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else if(sErrorCode.equals("109")){
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ACCOUNT_DEVICE, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(this, this.getResources().getIdentifier(XY_Constants.IXVATRA_STRING_ERROR_ERROR, XY_Constants.IXVATRA_STRING_DEF_TYPE, this.getPackageName()), Toast.LENGTH_LONG).show();
		}
		// Afterwards a running login, auto-login, register or reset returns to its form. In other
		// states only the message is shown.
		onLoginFail(sErrorCode);
	}
	
	/**
	 * Each lifecycle override only forwards to Activity; all screen changes go through setState.
	 */
	@Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
	
	// polls every 500 ms; once the flag is set and 2 s have passed, repeats the last used login method
	public void AutoLoginSelectWait(){
		// Clearing the flag here means the caller sets it afterwards, as LoginSelect does.
		// setContentElement never clears this handler, so only the flag ends the poll early.
		m_bAutoLoginSelectFlag = false;
		m_AutoLoginSelectWaitTimer = 0;
		m_AutoLoginSelectWaitHandler = new Handler();
        m_AutoLoginSelectWaitHandler.postDelayed(new Runnable(){  
            	@Override  
            	public void run() {  
					Debug.Log("m_AutoLoginSelectWaitHandler postDelayed run m_AutoLoginSelectWaitTimer" + m_AutoLoginSelectWaitTimer);
            		// Ticks at 500, 1000 and 1500 ms only repost. The 2000 ms tick reads the
            		// history again and posts nothing more, whether or not a method matches.
            		m_AutoLoginSelectWaitTimer += 500;
            		// Result 0 repeats the Xy button path and 1 the Wx button path, matching the
            		// text LoginSelect showed. Any other value selects nothing. A cleared flag (a
            		// button was pressed) ends the poll.
            		if(m_bAutoLoginSelectFlag && m_AutoLoginSelectWaitTimer >= 2000){
						int result = IxvatraAuthPayUtils.CheckConfigLoginHistory();
						if(result == 0){
							onLoginSelectXyBtnClick();
						}else if(result == 1){
							onLoginSelectWxBtnClick();
						}
            		}
            		else if(m_bAutoLoginSelectFlag){
            			m_AutoLoginSelectWaitHandler.postDelayed(this, 500);
            		}
            	}  
    	}, 500);
	}
}
