/*
 * Builds a form for changing the account's mail address: an instruction text, a two-row table of
 * labelled mail and password fields, and send and cancel buttons along the bottom. The inputs are
 * kept in fields, so the send listener reads whatever text they hold at the moment of the click
 * and hands both strings to the manager's update call. Cancel does not just close the form; it
 * asks the manager to open the account update selection dialog instead. Sizes are all written in
 * dp and converted by the manager into pixels.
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

public class UpdateMailAddressDialog extends AuthDialogBase {

	private final int InputLayoutId = 1;
	/* 2ボタンのバックグランド */
	private BitmapDrawable button2BaseDrawable;
	private EditText mailInput;
	private EditText passwordInput;
	
	public UpdateMailAddressDialog(Context context, AuthViewManager manager,
			Bitmap backgroundBmp, Bitmap buttonBmp, Bitmap closeBmp) {
		super(context, manager, backgroundBmp, buttonBmp, closeBmp);
		// The bitmap is scaled to 100 by 30dp with 6dp corners, the same size as the button
		// layouts below, so the image fits without being stretched again.
		button1BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp, manager.dpToScaledPix(6),
				manager.dpToScaledPix(100), manager.dpToScaledPix(30)));
		button2BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp, manager.dpToScaledPix(6),
				manager.dpToScaledPix(100), manager.dpToScaledPix(30)));
	}

	@Override
	protected void createUi(RelativeLayout dialog) {
		
		TextView txtInfo = new TextView(getOwnerActivity());
		txtInfo.setText(manager.getLocalize().GetString(MsgId.MSG_UPDATE_MAIL_MSG));		
		txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(9));
		txtInfo.setTextColor(Color.BLACK);
		// The text area has a fixed 60dp height under a 5dp top margin, so it ends 65dp down. The
		// table's 70dp top margin then leaves a 5dp gap.
		RelativeLayout.LayoutParams txtLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, manager.dpToScaledPix(60));
		txtLayoutParam.topMargin = manager.dpToScaledPix(5);
		txtLayoutParam.leftMargin = manager.dpToScaledPix(10);
		txtLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		dialog.addView(txtInfo, txtLayoutParam);	
		
		TableLayout tableLayout = new TableLayout(getOwnerActivity());
		RelativeLayout.LayoutParams tableLayoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		tableLayoutParam.topMargin = manager.dpToScaledPix(70);
		tableLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		dialog.addView(tableLayout, tableLayoutParam); 
		tableLayout.setId(InputLayoutId);
		
		TableRow mailRow = new TableRow(getOwnerActivity());
		tableLayout.addView(mailRow); 
		// A row is as tall as the larger of this minimum and its tallest child, so the 35dp label
		// makes this row 35dp high.
		mailRow.setMinimumHeight(manager.dpToScaledPix(30));
		
		TextView mailInfo = new TextView(getOwnerActivity());
		mailInfo.setGravity(Gravity.CENTER);
		mailInfo.setText(manager.getLocalize().GetString(MsgId.MSG_MAILADDRESS));

		TableRow.LayoutParams mailTableRowParams = new TableRow.LayoutParams(
				manager.dpToScaledPix(60),
				manager.dpToScaledPix(35));
		mailTableRowParams.gravity = Gravity.CENTER_HORIZONTAL; 
		mailRow.addView(mailInfo, mailTableRowParams); 
		mailInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInfo.setTextColor(Color.BLACK);
		
		mailInput = new EditText(getOwnerActivity());
		mailInput.setBackgroundResource(android.R.drawable.edit_text);
		mailInput.setTextColor(Color.BLACK);
		mailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		// The field is 220dp wide next to the 60dp label, so each row is 280dp across.
		mailRow.addView(mailInput, manager.dpToScaledPix(220), ViewGroup.LayoutParams.MATCH_PARENT);
		mailInput.setCursorVisible(true);

		TableRow passwordRow = new TableRow(getOwnerActivity());
		tableLayout.addView(passwordRow); 
		passwordRow.setMinimumHeight(manager.dpToScaledPix(35));

		TextView passwordInfo = new TextView(getOwnerActivity());
		passwordInfo.setGravity(Gravity.CENTER);
		passwordInfo.setText(manager.getLocalize().GetString(MsgId.MSG_PASSWORD));
		passwordInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		passwordInfo.setTextColor(Color.BLACK);
		TableRow.LayoutParams passwordRowLayoutParam = new TableRow.LayoutParams(
				manager.dpToScaledPix(60),
				manager.dpToScaledPix(30));
		passwordRowLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		passwordRow.addView(passwordInfo, passwordRowLayoutParam); 
		
		String dummyPass = "";
		
		passwordInput = new EditText(getOwnerActivity());
		passwordInput.setBackgroundResource(android.R.drawable.edit_text);
		passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		passwordInput.setHint(manager.getLocalize().GetString(MsgId.MSG_KETA));
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Typed password text is shown in gray rather than the black used by the mail field.
		passwordInput.setTextColor(0xFF808080);
		passwordInput.setText(dummyPass);
		// Whenever the field gains focus its text is cleared. If a user types a password, taps the
		// mail field and then comes back, the password must be typed again. Losing focus leaves
		// the text as it is.
		passwordInput.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if( hasFocus ) {
							passwordInput.setText("");
						}
					}
				});
		passwordRow.addView(passwordInput, manager.dpToScaledPix(220), ViewGroup.LayoutParams.MATCH_PARENT);		

		Button sendButton = new Button(getOwnerActivity());
		sendButton.setPadding(0, 0, 0, 0);
		sendButton.append(manager.getLocalize().GetString(MsgId.MSG_SEND));
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		sendButton.setTextColor(Color.BLACK);
		sendButton.setBackgroundDrawable(button1BaseDrawable);
		sendButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both values are passed exactly as typed, with no trimming or empty check
						// here. Any checking of an empty or malformed address is left to the
						// manager.
						manager.updateMailAddress(mailInput.getText().toString(),passwordInput.getText().toString());
					}
				});
		
		RelativeLayout.LayoutParams sendButtonLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(100),manager.dpToScaledPix(30));
		sendButtonLayout.alignWithParent = true;
		// Send is pinned to the bottom-left corner, 30dp in from the side and 5dp up. Cancel
		// mirrors it on the right, so the two 100dp buttons stay apart on any width wider than
		// 260dp.
		sendButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		sendButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		sendButtonLayout.leftMargin = manager.dpToScaledPix(30);
		sendButtonLayout.bottomMargin = manager.dpToScaledPix(5);
		dialog.addView(sendButton, sendButtonLayout);
		
		Button cancelButton = new Button(getOwnerActivity());
		cancelButton.setPadding(0, 0, 0, 0);
		cancelButton.append(manager.getLocalize().GetString(MsgId.MSG_CANCEL));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		cancelButton.setTextColor(Color.BLACK);
		cancelButton.setBackgroundDrawable(button2BaseDrawable);
		cancelButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel replaces this form with the update selection dialog, so nothing
						// typed here is sent.
						manager.createDialog(AuthViewManager.ACCOUNT_UPDATE_SELECT_DIALOG);
					}
				});	    

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(manager.dpToScaledPix(100),manager.dpToScaledPix(30));
		buttonLayoutParams.alignWithParent = true;
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		buttonLayoutParams.rightMargin = manager.dpToScaledPix(30);
		buttonLayoutParams.bottomMargin = manager.dpToScaledPix(5);
		dialog.addView(cancelButton,buttonLayoutParams); 
	}

}
