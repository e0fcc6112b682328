/*
 * Shows a centred login-success message with a single OK button at the bottom edge. The OK handler
 * closes the current dialog through AuthViewManager and then tells GalneniaAccount that the menu
 * has closed. The button background is prepared in the constructor at the same 60 x 30 dp size as
 * the button's LayoutParams.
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

public class LoginSuccessDialog extends AuthDialogBase {

	public LoginSuccessDialog(Context context, AuthViewManager manager, Bitmap dialogBmp, Bitmap buttonBmp,
			Bitmap closeBmp) {
		super(context, manager, dialogBmp, buttonBmp, closeBmp);
		
		// Background for the OK button: 60 x 30 dp with 6 dp corners, the same size as
		// okButtonLayoutParam.
		button1BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(60), manager.dpToScaledPix(30)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void createUi(RelativeLayout relativeLayout) {
		TextView loginSuccess = new TextView(this.getOwnerActivity());
		loginSuccess.setPadding(0, 0, 0, 0);
		loginSuccess.setText(manager.getLocalize().GetString(MsgId.MSG_LOGIN_SUCCESS));
		loginSuccess.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		loginSuccess.setTextColor(Color.BLACK);

		RelativeLayout.LayoutParams loginSuccessLayoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Centred in the parent, independent of the button placed along the bottom edge.
		loginSuccessLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.addView(loginSuccess, loginSuccessLayoutParam);

		Button okButton = new Button(this.getOwnerActivity());
		// The label is a fixed string rather than a MsgId lookup, so it is the same in every
		// locale.
		okButton.setText("OK");
		okButton.setTextColor(Color.BLACK);
		okButton.setPadding(0, 0, 0, 0);
		okButton.setWidth(manager.dpToScaledPix(50));

		RelativeLayout.LayoutParams okButtonLayoutParam = new RelativeLayout.LayoutParams(
				manager.dpToScaledPix(60) ,
				manager.dpToScaledPix(30));

		okButtonLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		okButtonLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The 5 dp bottom margin matches the bottom margin the other dialogs use for their button
		// rows.
		okButtonLayoutParam.bottomMargin = manager.dpToScaledPix(5);
		okButton.setBackgroundDrawable(button1BaseDrawable);

		relativeLayout.addView(okButton, okButtonLayoutParam);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ダイアログを閉じる
				manager.closeDialog();
				GalneniaAccount.getInstance().onCloseMenu();
			}
		});

	}

}
