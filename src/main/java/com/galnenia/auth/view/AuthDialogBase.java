/*
 * Base for the auth dialogs. The constructor sets up a title-less, fullscreen, transparent window
 * and turns the given bitmaps into a rounded panel background and a close-button drawable. Every
 * show() places the window 29 dp below the top edge and builds a new outer layout with 10 dp
 * padding around a 300×150 dp inner panel. It then lets the subclass fill that panel through
 * createUi. Unless setCloseButtonOff was called first, a close button is added at the outer
 * top-right corner; it closes the dialog and notifies the account singleton.
 */
package com.galnenia.auth.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galnenia.auth.GalneniaAccount;

public abstract class AuthDialogBase extends Dialog
{
	protected final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	protected BitmapDrawable dialogBaseDrawable = null;
	protected BitmapDrawable button1BaseDrawable = null;
	protected BitmapDrawable closeBaseDrawable = null;
    protected Bitmap dialogBmp;
    protected Bitmap buttonBmp;
    protected Bitmap closeBmp;
	protected AuthViewManager manager = null;
	/**
	 * Read on each show(); setCloseButtonOff clears it and nothing shown sets it back.
	 */
	private Boolean closeButtonFlag = true;
	

	public AuthDialogBase(Context context, AuthViewManager manager, Bitmap dialogBmp,Bitmap buttonBmp,Bitmap closeBmp)
	{
		super(context);

		this.manager = manager;
		// The cast throws ClassCastException unless the context is an Activity; the owner activity
		// is the context for every view built in show().
		setOwnerActivity((Activity) context);
		// Android requires requestFeature before content is set, and content is only set in
		// show(), so the constructor is a valid place for it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A transparent window background lets the panel's rounded corners show without a
		// rectangular frame behind them.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.dialogBmp = dialogBmp;
		this.buttonBmp =buttonBmp;
		this.closeBmp = closeBmp;
		
		// Panel background with a 10 dp corner radius, made once here and reused on every show.
		dialogBaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerBitmap(dialogBmp,manager.dpToScaledPix(10)));
		closeBaseDrawable = new BitmapDrawable(closeBmp);
	}

	@Override
	public void show()
	{
		super.show();

		// The layout is built after super.show(), and setContentView replaces any earlier content,
		// so each show rebuilds all views and calls createUi again.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.TOP;
		// With TOP gravity, y is the offset from the top: 29 dp, however often the dialog is shown.
		lp.y = manager.dpToScaledPix(29);
		getWindow().setAttributes(lp);

		RelativeLayout relativeLayout = new RelativeLayout(getOwnerActivity());
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The outer size is the panel plus padding on both sides: 300 + 2×10 = 320 dp wide and 150
		// + 2×10 = 170 dp tall.
		relativeLayoutParams.height = manager.dpToScaledPix(AuthViewConst.BASEDIALOG_HEIGHT_DIP+AuthViewConst.BASEDIALOG_PADDING_DIP*2);
		relativeLayoutParams.width = manager.dpToScaledPix(AuthViewConst.BASEDIALOG_WIDTH_DIP+AuthViewConst.BASEDIALOG_PADDING_DIP*2);
		relativeLayout.setPadding(
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_PADDING_DIP),
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_PADDING_DIP),
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_PADDING_DIP),
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_PADDING_DIP));
		// Clipping is turned off so the close button, which has negative margins, can draw outside
		// its normal bounds.
		relativeLayout.setClipChildren(false);
		relativeLayout.setClipToPadding(false);
		setContentView(relativeLayout,relativeLayoutParams);
		
		RelativeLayout relativeLayoutInner = new RelativeLayout(getOwnerActivity());
		RelativeLayout.LayoutParams relativeLayoutParamsInnner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParamsInnner.height = manager.dpToScaledPix(AuthViewConst.BASEDIALOG_HEIGHT_DIP);
		relativeLayoutParamsInnner.width = manager.dpToScaledPix(AuthViewConst.BASEDIALOG_WIDTH_DIP);
		// The inner padding is 5 dp on the left, top and right and 0 at the bottom, so subclass
		// content can reach the panel's lower edge.
		relativeLayoutInner.setPadding(
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_INERLEFTRIGHTPADDING_DIP),
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_INERLEFTRIGHTPADDING_DIP),
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_INERLEFTRIGHTPADDING_DIP),
				0);
		relativeLayoutInner.setBackgroundDrawable(dialogBaseDrawable);
		relativeLayout.addView(relativeLayoutInner,relativeLayoutParamsInnner);

		// Subclasses get the inner panel, so their views sit on the rounded background and inside
		// its padding.
		createUi(relativeLayoutInner);
		
		if (closeButtonFlag) {
			Button closeButton =  new Button(getOwnerActivity());
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					manager.debugOutput("CloseBottunClicked");
					manager.closeDialog();
					// Closing goes through the manager first, then tells the account singleton
					// that the menu closed.
					GalneniaAccount.getInstance().onCloseMenu();
				}
			});
			closeButton.setBackgroundDrawable(closeBaseDrawable);
			RelativeLayout.LayoutParams bottonLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(30), manager.dpToScaledPix(30));
			// The outer layout has 10 dp padding, so a -10 dp margin puts the 30 dp button flush
			// with the outer top-right corner; it overlaps the panel corner by 30 - 10 = 20 dp.
			bottonLayout.setMargins(manager.dpToScaledPix(-10), manager.dpToScaledPix(-10), manager.dpToScaledPix(-10), manager.dpToScaledPix(-10));
			bottonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relativeLayout.addView(closeButton, bottonLayout);
		}
	}
	
	/**
	 * Called on every show() with the inner panel. It is package-private, so only subclasses in
	 * this package can implement it.
	 */
	abstract void createUi(RelativeLayout relativeLayout);

	/**
	 * Takes effect only if called before show(), because the flag is checked while the layout is
	 * being built.
	 */
	public void setCloseButtonOff()
	{
		closeButtonFlag = false;
	}
}
