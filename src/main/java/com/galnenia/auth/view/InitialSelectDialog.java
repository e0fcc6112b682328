/*
 * Builds the first-choice authentication dialog: a localized message at the top and three buttons
 * along the bottom edge that hand control back to the AuthViewManager, which opens the Q&A dialog,
 * the registration dialog or the login dialog. The constructor cuts rounded button backgrounds
 * from the shared button bitmap, and createUi, reached through AuthDialogBase, lays the views into
 * the RelativeLayout it is given. Every size passes through manager.dpToScaledPix, and each button
 * background is cut at the same dp size as the LayoutParams of the button that wears it.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Uses manager, dialogBmp, buttonBmp, dialogBaseDrawable and button1BaseDrawable from
 * AuthDialogBase and adds its own drawables for the second and third buttons.
 */
public class InitialSelectDialog extends AuthDialogBase {

	/**
	 * Background for the registration button, built once in the constructor at 85 x 30 dp so it
	 * matches submitButtonLayout.
	 */
	private BitmapDrawable button2BaseDrawable;
	/**
	 * Background for the login button; it has the same size as button2BaseDrawable but is a
	 * separate drawable instance, so the two buttons do not share one drawable.
	 */
	private BitmapDrawable button3BaseDrawable;

	/**
	 * The super call runs first, so manager and buttonBmp are ready before any drawable is built;
	 * each button bitmap gets a 6 dp corner radius.
	 */
	public InitialSelectDialog(Context context, AuthViewManager manager, Bitmap dialogBmp, Bitmap buttonBmp, Bitmap closeBmp) {
		super(context, manager, dialogBmp, buttonBmp, closeBmp);
		// QandAのボタン Width = 75 Height = 30
		button1BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(75), manager.dpToScaledPix(30)));
		// Registのボタン Width = 85 Height = 30
		button2BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(85), manager.dpToScaledPix(30)));
		// Loginのボタン Width = 85 Height = 30
		button3BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(85), manager.dpToScaledPix(30)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager.debugOutput("onCreate dialog");
	}

	@Override
	protected void createUi(RelativeLayout relativeLayout) {
		// Rounds the dialog background with a 10 dp corner radius; unlike the button drawables, it
		// is rebuilt on every createUi call.
		dialogBaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerBitmap(dialogBmp, manager.dpToScaledPix(10)));
		// The QandA drawable at the 75 x 30 dp that the layout params below fix, as in the constructor.
		button1BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(75), manager.dpToScaledPix(30)));

		// The top message is pinned to the parent's top edge with a 10 dp margin; its size is
		// given in raw pixels converted from FONT_DEFAULT, so text scales the same way as the
		// button sizes.
		TextView txtInfo = new TextView(this.getOwnerActivity());
		txtInfo.setText(manager.getLocalize().GetString(MsgId.MSG_FIRST));
		txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		txtInfo.setTextColor(Color.BLACK);

		RelativeLayout.LayoutParams txtLayoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		txtLayoutParam.topMargin = manager.dpToScaledPix(10);
		txtLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		relativeLayout.addView(txtInfo, txtLayoutParam);

		// QandAボタンの追加
		Button qaButton = new Button(this.getOwnerActivity());
		// Zero padding gives the label the whole 75 x 30 dp area of the background instead of
		// losing space to the platform's default button padding.
		qaButton.setPadding(0, 0, 0, 0);
		qaButton.setBackgroundDrawable(button1BaseDrawable);
		qaButton.append(manager.getLocalize().GetString(MsgId.MSG_QA));
		qaButton.setGravity(Gravity.CENTER);
		qaButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		qaButton.setTextColor(Color.BLACK);

		qaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only hands control to the manager; this handler does not close the dialog
				// itself.
				manager.createQandADialog();
			}
		});

		RelativeLayout.LayoutParams qaButtonLayout = new RelativeLayout.LayoutParams(
				manager.dpToScaledPix(75) ,
				manager.dpToScaledPix(30));

		// Bottom-left corner with a 10 dp left margin and a 5 dp bottom margin; the other two
		// buttons use the same 5 dp bottom margin, so all three sit on one line.
		qaButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		qaButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		qaButtonLayout.setMargins(manager.dpToScaledPix(10), 0, 0, manager.dpToScaledPix(5));
		relativeLayout.addView(qaButton, qaButtonLayout);

		Button submitButton = new Button(this.getOwnerActivity());
		submitButton.setBackgroundDrawable(button2BaseDrawable);
		submitButton.append(manager.getLocalize().GetString(MsgId.MSG_REGIST));
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		submitButton.setPadding(0, 0, 0, 0);
		submitButton.setTextColor(Color.BLACK);

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 新規登録を行うダイアログを起動
				manager.createDialog(AuthViewManager.RESISTRY_DIALOG);
			}
		});

		RelativeLayout.LayoutParams submitButtonLayout = new RelativeLayout.LayoutParams(
				manager.dpToScaledPix(85),
				manager.dpToScaledPix(30));
		submitButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Centred on the bottom edge, between the Q&A button on the left and the login button on
		// the right.
		submitButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		submitButtonLayout.setMargins(manager.dpToScaledPix(10), 0, 0, manager.dpToScaledPix(5));
		relativeLayout.addView(submitButton, submitButtonLayout);

		Button loginButton = new Button(this.getOwnerActivity());
		loginButton.setPadding(0, 0, 0, 0);
		loginButton.setBackgroundDrawable(button3BaseDrawable);
		loginButton.append(manager.getLocalize().GetString(MsgId.MSG_LOGIN));
		loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		loginButton.setTextColor(Color.BLACK);

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ログインダイアログを起動
				manager.createDialog(AuthViewManager.LOGIN_DIALOG);
			}
		});

		RelativeLayout.LayoutParams loginButtonLayout = new RelativeLayout.LayoutParams(
				manager.dpToScaledPix(85),
				manager.dpToScaledPix(30));

		loginButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Mirror of the Q&A placement: bottom-right corner with a 10 dp right margin instead of a
		// left one.
		loginButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		loginButtonLayout.setMargins(0, 0, manager.dpToScaledPix(10), manager.dpToScaledPix(5));
		relativeLayout.addView(loginButton, loginButtonLayout);
	}
}
