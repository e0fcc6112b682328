/*
 * Shows an explanation text, one mail address field and Send and Cancel buttons for requesting a
 * password reset mail. createUi stacks the text at the top, puts the labelled input row above the
 * buttons and places the two buttons along the bottom edge, one left and one right. Send reads the
 * field when clicked and hands the text to manager.sendResetPasswordMail. Cancel asks the manager
 * for the account update selection dialog. No input checking is done here, so an empty or
 * malformed address is passed on exactly as typed.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * @class     ResetPasswordDialog
 * @brief     パスワードリセットダイアログ表示
 */
public class ResetPasswordDialog extends AuthDialogBase {
	/**
	 * Used as the view id of the input table; this class never looks the table up by that id.
	 */
	private final int InputLayoutId = 1;

	/**
	 * A second button background, separate from the inherited button1BaseDrawable, so that each
	 * button has its own drawable instance.
	 */
	private BitmapDrawable button2BaseDrawable;
	
	//UIコンポーネント
	private EditText mailInput;              //アカウントメールアドレス入力ボックス
	
    /**
     * @fn		 ResetPasswordDialog
     * @brief    コンストラクタ
     */
    public ResetPasswordDialog(
    		Context con, AuthViewManager authViewManager, 
    		Bitmap dialogBmp, Bitmap buttonBmp, Bitmap closeBmp) {
        // After the base constructor, both backgrounds are rebuilt from buttonBmp at 100 x 30 dp,
        // which matches the layout size of the Send and Cancel buttons.
        super(con, authViewManager, dialogBmp, buttonBmp, closeBmp);
        
        //共通の背景を生成
		button1BaseDrawable = 
				new BitmapDrawable(ViewUtil.
						getRoundedCornerScaledBitmap(
								buttonBmp, authViewManager.dpToScaledPix(6),
								authViewManager.dpToScaledPix(100), authViewManager.dpToScaledPix(30)));
		//共通の背景を生成
		button2BaseDrawable = 
				new BitmapDrawable(ViewUtil.
						getRoundedCornerScaledBitmap(
								buttonBmp, authViewManager.dpToScaledPix(6),
								authViewManager.dpToScaledPix(100), authViewManager.dpToScaledPix(30)));    }
    
    /**
     * @fn		 createUi
     * @brief    UIの構築
     * @param    [in:RelativeLayout]relativeLayout:子を追加するビュー
     */
    @Override
    protected void createUi(RelativeLayout relativeLayout) {
    	//情報案内テキスト
    	final TextView txtInfo= new TextView(getOwnerActivity());
    	txtInfo.setText(manager.getLocalize().GetString(MsgId.MSG_RESET_INFO));
    	txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
    			manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
    	txtInfo.setTextColor(Color.BLACK);
    	
        // The info text gets a fixed 60 dp height, 10 dp below the top.
        final RelativeLayout.LayoutParams txtLayoutParam = 
        		new RelativeLayout.LayoutParams(
        				RelativeLayout.LayoutParams.WRAP_CONTENT, manager.dpToScaledPix(60));
        txtLayoutParam.topMargin = manager.dpToScaledPix(10);
        txtLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayout.addView(txtInfo, txtLayoutParam);
        
        //入力及びボタン
        final TableLayout tableLayout = new TableLayout(getOwnerActivity());
        RelativeLayout.LayoutParams tableLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParam.alignWithParent = true;
        tableLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The 50 dp bottom margin keeps the table above the buttons. The buttons occupy 5 to 35 dp
        // from the bottom, which leaves a 15 dp gap.
        tableLayoutParam.bottomMargin = manager.dpToScaledPix(50);
        relativeLayout.addView(tableLayout, tableLayoutParam);
        // The id is set after the table is added; it is never used for relative placement in this
        // class.
        tableLayout.setId(InputLayoutId);
        
		//メールアドレス設定
		TableRow mailRow = new TableRow(getOwnerActivity());
		tableLayout.addView(mailRow);
		mailRow.setMinimumHeight(manager.dpToScaledPix(30));
		
		//メールアドレス説明
		final TextView mailInfo = new TextView(getOwnerActivity());
		mailInfo.setGravity(Gravity.CENTER);
		mailInfo.setText(manager.getLocalize().GetString(MsgId.MSG_MAILADDRESS));
		
        // The label column is 60 dp wide and the input is 220 dp, so the row is 280 dp wide.
        final TableRow.LayoutParams mailTableRowParams = 
        		new TableRow.LayoutParams(
        				manager.dpToScaledPix(60), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This height overrides the WRAP_CONTENT passed to the constructor, so the label is 35 dp
        // tall.
        mailTableRowParams.height = manager.dpToScaledPix(35);
        mailTableRowParams.gravity = 4;
        
        mailRow.addView(mailInfo,mailTableRowParams);
		mailInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInfo.setTextColor(Color.BLACK);
		
		//メールアドレス設定フィールド
		mailInput = new EditText(getOwnerActivity());
		mailInput.setBackgroundResource(android.R.drawable.edit_text);
		mailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInput.setInputType(
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|
				InputType.TYPE_CLASS_TEXT|
				InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		mailInput.setTextColor(Color.BLACK);
		// The input is 220 dp wide and fills the row height.
		mailRow.addView(mailInput, manager.dpToScaledPix(220), ViewGroup.LayoutParams.FILL_PARENT);

        //送信ボタン
        Button sendButton = new Button(getOwnerActivity());
        sendButton.setPadding(0, 0, 0, 0);
        // append adds to the new button's empty text, so the label is just the localized send
        // string.
        sendButton.append(manager.getLocalize().GetString(MsgId.MSG_SEND));
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
        		manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
        sendButton.setTextColor(Color.BLACK);
        sendButton.setBackgroundDrawable(button1BaseDrawable);
        sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at click time, so an empty field is sent as an empty string.
				manager.sendResetPasswordMail(mailInput.getText().toString());
			}
		});

        final RelativeLayout.LayoutParams sendButtonLayout = 
        		new RelativeLayout.LayoutParams(manager.dpToScaledPix(100), manager.dpToScaledPix(30));
        sendButtonLayout.alignWithParent = true;
        sendButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        sendButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Send sits 30 dp from the left edge and Cancel 30 dp from the right, both 5 dp above the
        // bottom.
        sendButtonLayout.leftMargin = manager.dpToScaledPix(30);
        sendButtonLayout.bottomMargin = manager.dpToScaledPix(5);
        relativeLayout.addView(sendButton, sendButtonLayout); 
        
        //キャンセルボタン
        final Button cancelButton= new Button(getOwnerActivity());
        cancelButton.setPadding(0, 0, 0, 0);
        cancelButton.append(manager.getLocalize().GetString(MsgId.MSG_CANCEL));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
        		manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setBackgroundDrawable(button2BaseDrawable);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.debugOutput("SubmitBottunClicked");
				// This handler does not dismiss this dialog itself; it only asks the manager for
				// the account update menu.
				manager.createDialog(AuthViewManager.ACCOUNT_UPDATE_SELECT_DIALOG);
			}
        });
        RelativeLayout.LayoutParams buttonLayoutParams = 
        		new RelativeLayout.LayoutParams(manager.dpToScaledPix(100), manager.dpToScaledPix(30));
        buttonLayoutParams.alignWithParent = true;
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // Mirrors the Send button's placement on the right side.
        buttonLayoutParams.rightMargin = manager.dpToScaledPix(30);
        buttonLayoutParams.bottomMargin = manager.dpToScaledPix(5);
        relativeLayout.addView(cancelButton, buttonLayoutParams);
    }
}
