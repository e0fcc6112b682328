/*
 * Shows a prompt and two buttons that let the user say which platform the account belongs to
 * before a login is attempted. The caller stores the mail address, password and encryption flag
 * with SetParameters. createUi places the text at the top and the two buttons at the bottom. Each
 * click handler reads the stored fields only when the click happens. Either click records a
 * platform string with GalneniaAccount, releases the manager lock, requests the non-cancelable
 * login dialog and starts tryLogin, so SetParameters has to run before a button is pressed.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnenia.auth.GalneniaAccount;

/**
 * @class     PlatformSelectDialog
 * @brief     選択プラットフォームダイアログ表示
 */
public class PlatformSelectDialog extends AuthDialogBase {
	/**
	 * These three fields are held until a platform button is clicked and are then passed unchanged
	 * to tryLogin; they stay null until SetParameters runs.
	 */
	private Boolean doEncypt;
	private String password;
	private String mail;
	
    /**
     * @fn		 PlatformSelectDialog
     * @brief    コンストラクタ
     */
    public PlatformSelectDialog(
    		Context con, AuthViewManager authViewManager, 
    		Bitmap dialogBmp, Bitmap buttonBmp, Bitmap closeBmp) {
        // The base constructor runs first. The button background is then rebuilt from buttonBmp at
        // 250 x 25 dp, the exact size both platform buttons are given in createUi.
        super(con, authViewManager, dialogBmp, buttonBmp, closeBmp);
        
        //共通の背景を生成
		button1BaseDrawable = 
				new BitmapDrawable(ViewUtil.
						getRoundedCornerScaledBitmap(
								buttonBmp, authViewManager.dpToScaledPix(6),
								authViewManager.dpToScaledPix(250), authViewManager.dpToScaledPix(25)));
		
    }
    /**
     * @fn		 onCreate
     * @brief    生成時の処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * @fn		 SetParameters
     * @brief    値を設定する
     */
    public void SetParameters(String mail,String password,Boolean doEncypt)
    {
    	// Only stores the values with no checks, so null or empty strings reach tryLogin as given.
    	this.mail = mail;
    	this.password = password;
    	this.doEncypt = doEncypt;
    }
    
    /**
     * @fn		 createUi
     * @brief    UIの構築
     * @param    [in:RelativeLayout]relativeLayout:子を追加するビュー
     */
    @Override
    protected void createUi(RelativeLayout relativeLayout) {
    	//マルチアカウント案内テキスト
    	final TextView msgMultiAccount = new TextView(getOwnerActivity());
    	// The prompt text comes from the manager's localization table, so its width depends on the
    	// language and the layout wraps it.
    	msgMultiAccount.setText(manager.getLocalize().GetString(MsgId.MSG_MULTI_ACCOUNT));
    	msgMultiAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
    			manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
    	msgMultiAccount.setTextColor(Color.BLACK);
    	
    	RelativeLayout.LayoutParams msgMultiAccountParam = 
    			new RelativeLayout.LayoutParams(
    					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgMultiAccountParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        msgMultiAccountParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        msgMultiAccountParam.topMargin = manager.dpToScaledPix(10);
        
        relativeLayout.addView(msgMultiAccount,msgMultiAccountParam);
        
		//ANDROIDボタン
		final Button selectAndroid = new Button(getOwnerActivity());
		selectAndroid.setText(manager.getLocalize().GetString(MsgId.MSG_ANDROID_ACCOUNT));
		selectAndroid.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		selectAndroid.setTextColor(Color.BLACK);
		selectAndroid.setPadding(0, 0, 0, 0);
		
		RelativeLayout.LayoutParams selectAndroidParam = 
				new RelativeLayout.LayoutParams(
						manager.dpToScaledPix(250),
						manager.dpToScaledPix(25));
		selectAndroidParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		selectAndroidParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The Android button sits 40 dp above the bottom and the iOS button 10 dp. With 25 dp tall
		// buttons the iOS one spans 10 to 35 dp from the bottom, which leaves a 5 dp gap below the
		// Android button.
		selectAndroidParam.bottomMargin = manager.dpToScaledPix(40);
		// Both buttons are given the same drawable instance, button1BaseDrawable.
		selectAndroid.setBackgroundDrawable(button1BaseDrawable);
		relativeLayout.addView(selectAndroid, selectAndroidParam);
		selectAndroid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The platform choice is recorded first, then the lock is released, the
				// non-cancelable login dialog is requested and the stored credentials are passed
				// to tryLogin.
				GalneniaAccount.getInstance().onPlatformSelected("android");
				manager.setLock(false);
				manager.createDialog(AuthViewManager.LOGIN_DIALOG_NONCANCEL);
				// mail, password and doEncypt are read here at click time, so the values from the
				// latest SetParameters call before the click are the ones used.
				manager.tryLogin(mail, password, doEncypt);
			}
		});
		
		//iOSボタン
		final Button selectIos = new Button(getOwnerActivity());
		selectIos.setText(manager.getLocalize().GetString(MsgId.MSG_IOS_ACCOUNT));
		selectIos.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		selectIos.setTextColor(Color.BLACK);
		selectIos.setPadding(0, 0, 0, 0);
		
		RelativeLayout.LayoutParams selectIosParam = 
				new RelativeLayout.LayoutParams(
						manager.dpToScaledPix(250),
						manager.dpToScaledPix(25));
		selectIosParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		selectIosParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		selectIosParam.bottomMargin = manager.dpToScaledPix(10);
		selectIos.setBackgroundDrawable(button1BaseDrawable);
		relativeLayout.addView(selectIos, selectIosParam);
		selectIos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sequence as the Android handler; only the platform string passed to
				// onPlatformSelected differs.
				GalneniaAccount.getInstance().onPlatformSelected("ios");
				manager.setLock(false);
				manager.createDialog(AuthViewManager.LOGIN_DIALOG_NONCANCEL);
				manager.tryLogin(mail, password, doEncypt);
			}
		});
    }
}
