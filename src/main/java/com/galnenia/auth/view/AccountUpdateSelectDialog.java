/*
 * Builds a menu of three stacked buttons (mail update, password update, cancel) inside the inner
 * panel that the base dialog passes to createUi. Each click goes back through the AuthViewManager.
 * Mail update opens the mail dialog only when setParameters has marked the user as logged in, and
 * otherwise opens the manager's error dialog. Password update opens the reset-password dialog.
 * Cancel returns to the last opened login menu. The isLogined flag is read at click time, so
 * setParameters can be called at any point before the click.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class AccountUpdateSelectDialog extends AuthDialogBase{

	/**
	 * Stays false until setParameters is called, so by default mail update leads to the error
	 * dialog.
	 */
	private boolean isLogined;
	public AccountUpdateSelectDialog(Context context, AuthViewManager manager, Bitmap dialogBmp,Bitmap buttonBmp,Bitmap closeBmp)
	{
		super(context, manager, dialogBmp, buttonBmp, closeBmp);
		
		// Rounded with a 6 dp radius and scaled to 250×25 dp, the same size as each button's
		// layout params, so the bitmap fills the button without stretching; all three buttons
		// share this one drawable.
		button1BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,manager.dpToScaledPix(6),manager.dpToScaledPix(250), manager.dpToScaledPix(25)));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	public void setParameters(boolean isLogined){
		this.isLogined = isLogined;
	}
	@Override
	protected void createUi(RelativeLayout relativeLayout) 
	{
		// The owner activity was set by the base constructor, so every view here is created with
		// the activity as its context.
		Button mailAddressUpdate =  new Button(getOwnerActivity());
		mailAddressUpdate.setText(manager.getLocalize().GetString(MsgId.MSG_UPDATE_MAIL));
		mailAddressUpdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		mailAddressUpdate.setTextColor(Color.BLACK);
		mailAddressUpdate.setPadding(0,0,0,0);
		RelativeLayout.LayoutParams selectMailAddressParam = new RelativeLayout.LayoutParams(manager.dpToScaledPix(250), manager.dpToScaledPix(25));
		selectMailAddressParam.addRule(RelativeLayout.ALIGN_TOP);
		selectMailAddressParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The three buttons stack in the inner panel: this one 10 dp from the top, the password
		// button centred vertically, and cancel 10 dp above the bottom.
		selectMailAddressParam.topMargin = manager.dpToScaledPix(10);
		mailAddressUpdate.setBackgroundDrawable(button1BaseDrawable);
		relativeLayout.addView(mailAddressUpdate, selectMailAddressParam);
		mailAddressUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mail update needs a logged-in account; otherwise an error dialog opens instead
				// of the mail dialog.
				if(!isLogined){
					manager.showUpDateMailDialogEroor1();
				} else {
					manager.createDialog(AuthViewManager.UPDATE_MAIL_DIALOG);
				}
			}
		});
		
		Button passwordUpdate =  new Button(getOwnerActivity());
		passwordUpdate.setText(manager.getLocalize().GetString(MsgId.MSG_UPDATE_PASSWORD));
		passwordUpdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		passwordUpdate.setTextColor(Color.BLACK);
		passwordUpdate.setPadding(0,0,0,0);
		RelativeLayout.LayoutParams selectPasswordLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(250), manager.dpToScaledPix(25));
		// This rule centres the button in the padded inner panel, halfway between the mail and
		// cancel buttons.
		selectPasswordLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		selectPasswordLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		passwordUpdate.setBackgroundDrawable(button1BaseDrawable);
		relativeLayout.addView(passwordUpdate, selectPasswordLayout);
		passwordUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				manager.createDialog(AuthViewManager.RESETPASSWORD_DIALOG);
			}
		});

		Button cancel =  new Button(getOwnerActivity());
		cancel.setText(manager.getLocalize().GetString(MsgId.MSG_CANCEL));
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		cancel.setTextColor(Color.BLACK);
		cancel.setPadding(0,0,0,0);
		RelativeLayout.LayoutParams cancelLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(250), manager.dpToScaledPix(25));
		cancelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cancelLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// This bottom margin mirrors the mail button's 10 dp top margin, so the stack is spaced
		// evenly.
		cancelLayout.bottomMargin = manager.dpToScaledPix(10);
		cancel.setBackgroundDrawable(button1BaseDrawable);
		relativeLayout.addView(cancel, cancelLayout);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel does not just dismiss this dialog; it goes back to whichever login menu
				// the manager last opened.
				manager.openLastOpendLoginMenu();
			}
		});
	}
}
