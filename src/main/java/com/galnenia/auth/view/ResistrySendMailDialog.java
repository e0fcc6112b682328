/*
 * Shows a notice that a mail was sent to the address held by the manager, with one OK button below
 * it. Pressing OK closes the dialog through the manager and then tells the shared account object
 * that the menu was closed.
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
 * @brief メール送信完了ビュー
 */
public class ResistrySendMailDialog extends AuthDialogBase{

	/**
	 * Rounds the button bitmap's corners with a 6dp radius for the OK button; closeBmp is
	 * only handed to the base class.
	 */
	public ResistrySendMailDialog(Context context, AuthViewManager manager, Bitmap backgroundBmp, Bitmap buttonBmp, Bitmap closeBmp) {
		super(context, manager, backgroundBmp, buttonBmp, closeBmp);
		button1BaseDrawable = new BitmapDrawable(
				ViewUtil.getRoundedCornerBitmap(buttonBmp, manager.dpToScaledPix(6)));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void createUi(RelativeLayout mailSendDlg) {
		TextView info = new TextView(getOwnerActivity());
		info.setTextColor(Color.BLACK);
		// The size is given in raw pixels, so the 14dp value goes through the manager's conversion
		// first and follows its scaling.
		info.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(14));
		
		// The localized template gets the manager's current mail address in its first format slot.
		// A template with no slot shows no address, and a template with more slots than one throws
		// when formatted.
		String sendmailinfo = String.format(manager.getLocalize().GetString(MsgId.MSG_CONFIRM_MAIL),manager.getMail());
		info.setText(sendmailinfo);

		RelativeLayout.LayoutParams paramInfo =
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		// The notice sits 10dp below the top edge, and the OK button at the bottom keeps the two
		// apart.
		paramInfo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramInfo.topMargin = manager.dpToScaledPix(10);
		mailSendDlg.addView(info, paramInfo);		
		
		Button MainMenu = new Button(getOwnerActivity());
		MainMenu.append("OK");
		MainMenu.setTextColor(Color.BLACK);
		MainMenu.setBackgroundDrawable( button1BaseDrawable);		
		MainMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog is closed through the manager before the account singleton is told
				// the menu closed.
				manager.closeDialog();
				GalneniaAccount.getInstance().onCloseMenu();
			}
		});

		RelativeLayout.LayoutParams paramBtn = 
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);		
		// With both rules the button is centred across the width and sits 5dp above the bottom
		// edge.
		paramBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramBtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramBtn.bottomMargin = manager.dpToScaledPix(5);
		mailSendDlg.addView(MainMenu, paramBtn);
	}

}
