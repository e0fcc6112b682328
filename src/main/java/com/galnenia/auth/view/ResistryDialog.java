/*
 * Shows a form for creating an account. A mail address row and a password row sit in a table at
 * the top, a question-and-answer button sits at the bottom left and a register button at the
 * bottom centre. The register click reads both fields at that moment and passes the raw strings to
 * manager.tryResister. The question-and-answer click asks the manager to open its Q&A dialog. A
 * focus listener on the password field clears it, turns its text black and raises the soft
 * keyboard when its content equals the localized MSG_KETA string.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * @class     ResistryDialog
 * @brief     アカウント登録ダイアログ表示
 */
public class ResistryDialog extends AuthDialogBase {
	/**
	 * Used as the view id of the input table; this class never looks the table up by that id.
	 */
	private final int InputLayoutId = 1;

	/**
	 * The register button's background; the inherited button1BaseDrawable is used for the Q&A
	 * button.
	 */
	private BitmapDrawable button2BaseDrawable;
	
	//UIコンポーネント
	private EditText mailInput;              //アカウントメールアドレス入力ボックス
	/**
	 * Read only inside the register click handler.
	 */
	private EditText passwordInput;          //アカウントパスワード入力ボックス
	
    /**
     * @fn		 ResistryDialog
     * @brief    コンストラクタ
     */
    public ResistryDialog(
    		Context con, AuthViewManager authViewManager, 
    		Bitmap dialogBmp, Bitmap buttonBmp, Bitmap closeBmp) {
        // After the base constructor, button1BaseDrawable is rebuilt at 60 x 30 dp for the Q&A
        // button and button2BaseDrawable at 80 x 30 dp for the register button. Each size matches
        // that button's layout size.
        super(con, authViewManager, dialogBmp, buttonBmp, closeBmp);
        
        //共通の背景を生成
		button1BaseDrawable = 
				new BitmapDrawable(ViewUtil.
						getRoundedCornerScaledBitmap(
								buttonBmp, authViewManager.dpToScaledPix(6),
								authViewManager.dpToScaledPix(60), authViewManager.dpToScaledPix(30)));
		//共通の背景を生成
		button2BaseDrawable = 
				new BitmapDrawable(ViewUtil.
						getRoundedCornerScaledBitmap(
								buttonBmp, authViewManager.dpToScaledPix(6),
								authViewManager.dpToScaledPix(80), authViewManager.dpToScaledPix(30)));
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
     * @fn		 createUi
     * @brief    UIの構築
     * @param    [in:RelativeLayout]relativeLayout:子を追加するビュー
     */
    @Override
    protected void createUi(RelativeLayout relativeLayout) {

        final TableLayout tableLayout = new TableLayout(getOwnerActivity());
        // The table is added without layout params, so it takes the RelativeLayout defaults and
        // sits at the top left.
        relativeLayout.addView(tableLayout);
        tableLayout.setId(InputLayoutId);
        
		//メールアドレス設定
		TableRow mailRow = new TableRow(getOwnerActivity());
		tableLayout.addView(mailRow);
		mailRow.setMinimumHeight(manager.dpToScaledPix(30));
		
		//メールアドレス説明
		final TextView mailInfo = new TextView(getOwnerActivity());
		mailInfo.setGravity(Gravity.CENTER);
		mailInfo.setText(manager.getLocalize().GetString(MsgId.MSG_MAILADDRESS));
        // The mail label is 60 x 35 dp, taller than the row's 30 dp minimum height, so the label
        // sets the row height.
        final TableRow.LayoutParams mailTableRowParams = 
        		new TableRow.LayoutParams(manager.dpToScaledPix(60), manager.dpToScaledPix(35));
        mailTableRowParams.gravity = Gravity.CENTER_HORIZONTAL;
		mailRow.addView(mailInfo,mailTableRowParams);
		mailInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInfo.setTextColor(Color.BLACK);
		
		//メールアドレス設定フィールド
		mailInput = new EditText(getOwnerActivity());
		mailInput.setBackgroundResource(android.R.drawable.edit_text);
		mailInput.setTextColor(Color.BLACK);
		mailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInput.setInputType(
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|
				InputType.TYPE_CLASS_TEXT|
				InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		// The input is 220 dp wide next to the 60 dp label, for a 280 dp row.
		mailRow.addView(mailInput, manager.dpToScaledPix(220), ViewGroup.LayoutParams.FILL_PARENT);
		
		//パスワード設定
		TableRow passwordRow = new TableRow(getOwnerActivity());
		tableLayout.addView(passwordRow);
		// The password row's minimum height is 35 dp while its label is only 30 dp tall.
		passwordRow.setMinimumHeight(manager.dpToScaledPix(35));

		//パスワード説明
		final TextView passwordInfo = new TextView(getOwnerActivity());
		passwordInfo.setGravity(Gravity.CENTER);
		passwordInfo.setText(manager.getLocalize().GetString(MsgId.MSG_PASSWORD));
		passwordInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		passwordInfo.setTextColor(Color.BLACK);
		
        final TableRow.LayoutParams passwordRowLayoutParam = 
        		new TableRow.LayoutParams(manager.dpToScaledPix(60), manager.dpToScaledPix(30));
        passwordRowLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		passwordRow.addView(passwordInfo, passwordRowLayoutParam);
		
		//パスワード入力フィールド
		passwordInput = new EditText(getOwnerActivity());
		passwordInput.setBackgroundResource(android.R.drawable.edit_text);
		passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		// MSG_KETA is set as a hint. A hint shows only while the field is empty and is not part of
		// getText().
		passwordInput.setHint(manager.getLocalize().GetString(MsgId.MSG_KETA));
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The field starts with a non-black text colour; the focus listener switches it to black.
		passwordInput.setTextColor(0xFF808080);
		passwordRow.addView(passwordInput, manager.dpToScaledPix(220), ViewGroup.LayoutParams.FILL_PARENT);
		
		//表示内容と同じ場合クリア
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				// Acts only when the field gains focus and its content equals the MSG_KETA string
				// exactly. Losing focus, or any other content, leaves the field untouched.
				if(hasFocus && 
						passwordInput.getText().toString().equals(
								manager.getLocalize().GetString(MsgId.MSG_KETA))){
					passwordInput.setText("");
					passwordInput.setTextColor(Color.BLACK);
					// Sets the same class and password variation the field was given at creation.
					passwordInput.setInputType(
							InputType.TYPE_CLASS_TEXT|
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
					
					//キーボードポップアップ
					InputMethodManager inputMethodManager = 
							(InputMethodManager)getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				}
			}
		});

        //アカウント作成についてボタン
        final Button qaButton = new Button(getOwnerActivity());
        // append adds to the new button's empty text, so the label is just the localized Q&A
        // string.
        qaButton.append(manager.getLocalize().GetString(MsgId.MSG_QA));
        qaButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
        qaButton.setTextColor(Color.BLACK);
        qaButton.setBackgroundDrawable(button1BaseDrawable);
        qaButton.setPadding(0, 0, 0, 0);
        qaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.createQandADialog();
			}
		});
        
        //アカウント作成についてボタンのRelativeLayout設定
        final RelativeLayout.LayoutParams qaButtonLayout = 
        		new RelativeLayout.LayoutParams(manager.dpToScaledPix(60), manager.dpToScaledPix(30));
        qaButtonLayout.alignWithParent = true;
        // The Q&A button sits at the bottom left with no side margin, 5 dp above the bottom.
        qaButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        qaButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        qaButtonLayout.bottomMargin = manager.dpToScaledPix(5);
        relativeLayout.addView(qaButton, qaButtonLayout);
        
        //登録ボタン設定
        final Button resistryButton= new Button(getOwnerActivity());
        resistryButton.append(manager.getLocalize().GetString(MsgId.MSG_REGIST));
        resistryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
        resistryButton.setTextColor(Color.BLACK);
        resistryButton.setBackgroundDrawable(button2BaseDrawable);
        resistryButton.setPadding(0, 0, 0, 0);
        resistryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.debugOutput("SubmitBottunClicked");
				// Both fields are read at click time and passed as typed, including empty strings.
				manager.tryResister(mailInput.getText().toString(),passwordInput.getText().toString());
			}
        });
        
        RelativeLayout.LayoutParams buttonLayoutParams = 
        		new RelativeLayout.LayoutParams(manager.dpToScaledPix(80), manager.dpToScaledPix(30));
        buttonLayoutParams.alignWithParent = true;
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The register button is centred horizontally, 5 dp above the bottom, level with the Q&A
        // button.
        buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        buttonLayoutParams.bottomMargin = manager.dpToScaledPix(5);
        relativeLayout.addView(resistryButton, buttonLayoutParams);
        
        
    }
}
