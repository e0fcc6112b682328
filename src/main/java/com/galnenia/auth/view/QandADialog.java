/*
 * Shows a web page from a given URL in a dialog that fills nearly the whole display height, with a
 * close button overhanging its top-right corner. The constructor measures the default display and
 * scales the dialog background to that width and height. show() positions the window, builds an
 * outer and an inner layout from the stored sizes, calls createUi to put a WebView in the inner
 * layout and adds the close button to the outer one. The close button and the back key both go
 * through manager.closeQandADialog instead of dismissing the dialog directly.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * @class     QandADialog
 * @brief     QandAウインドウ生成
 */
public class QandADialog extends AuthDialogBase {

	/**
	 * These sizes are measured once, in pixels, in the constructor, and show() reuses them, so
	 * later display size changes are not picked up.
	 */
	private int displayHeight;
	private int displayWidht;
	private String url;
	
    /**
     * @fn		 QandADialog
     * @brief    コンストラクタ
     */
	public QandADialog(Context con, AuthViewManager authViewManager, 
    		Bitmap dialogBmp, Bitmap buttonBmp, Bitmap closeBmp,String url) {
        super(con, authViewManager, dialogBmp, buttonBmp, closeBmp);
        
        // getOwnerActivity() must already return the activity here, inside the constructor.
        final WindowManager wm = (WindowManager) getOwnerActivity().
        		getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        displayHeight = display.getHeight();
        displayWidht  = display.getWidth();
        // The dialog background is scaled to the full display size rather than to a fixed dp size.
        this.dialogBaseDrawable = 
        		new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(
        				dialogBmp, authViewManager.dpToScaledPix(10),
        				displayWidht,displayHeight));
        this.url = url;
    }

    /**
     * @fn 		  show()
     * @brief    ダイアログの表示
     */
    @Override
    public void show() {
    	// super.show() runs first so that the window attributes changed below apply to the shown
    	// window. setContentView later replaces any content the base show() installed.
    	super.show();
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The window is anchored at the top centre and pushed 29 dp down.
        layout.y = manager.dpToScaledPix(29);
        getWindow().setAttributes(layout);
        
        RelativeLayout relativeLayout = new RelativeLayout(getOwnerActivity());
		final RelativeLayout.LayoutParams relativeLayoutParams = 
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		// The outer height is the display height minus 30 dp, and the inner layout is the display
		// height minus 20 dp, so the inner layout is 10 dp taller. For example, with a 1280 px
		// display and dpToScaledPix(10) returning 20, outer = 1280 - 40 - 20 = 1220 px and inner =
		// 1240 px.
		relativeLayoutParams.height = 
				displayHeight - manager.dpToScaledPix(20) - 
				manager.dpToScaledPix(10);
		relativeLayoutParams.width  = displayWidht;
		relativeLayout.setPadding(0, manager.dpToScaledPix(10),
								  0, manager.dpToScaledPix(10));
		// Clipping is turned off so that the taller inner layout and the close button's negative
		// margin can draw outside the outer bounds and padding.
		relativeLayout.setClipChildren(false);
		relativeLayout.setClipToPadding(false);
		setContentView(relativeLayout, relativeLayoutParams);
		
		RelativeLayout relativeLayoutInner = new RelativeLayout(getOwnerActivity());
		final RelativeLayout.LayoutParams relativeLayoutParamsInnner = 
				new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		relativeLayoutParamsInnner.height = displayHeight - manager.dpToScaledPix(20);
		relativeLayoutParamsInnner.width  = displayWidht;
		relativeLayoutInner.setPadding(
				manager.dpToScaledPix(5),manager.dpToScaledPix(5),
				manager.dpToScaledPix(5),manager.dpToScaledPix(5));
		relativeLayoutInner.setBackgroundDrawable(dialogBaseDrawable);
		relativeLayout.addView(relativeLayoutInner,relativeLayoutParamsInnner);
        
        // Each show() call builds a new WebView through createUi and loads the URL again.
        createUi(relativeLayoutInner);
        
        //閉じるボタン
        Button closeButton = new Button(getOwnerActivity());
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.debugOutput("CloseBottunClicked");
				manager.closeQandADialog();
			}
        });
        closeButton.setBackgroundDrawable(closeBaseDrawable);
        final RelativeLayout.LayoutParams bottonLayout = 
        		new RelativeLayout.LayoutParams(
        				manager.dpToScaledPix(30),manager.dpToScaledPix(30));
        // The -10 dp top margin cancels the outer 10 dp top padding and lifts the button to the
        // outer layout's top edge. The button is added after the inner layout, so it is drawn on
        // top of it.
        bottonLayout.setMargins(0, manager.dpToScaledPix(-10), 0, 0);
        bottonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.addView(closeButton, bottonLayout);
    }
    
    /**
     * @fn 		  createUi
     * @brief    UIの構築
     * @param    [in:RelativeLayout]relativeLayout:子を追加するビュー
     */
    @SuppressWarnings("deprecation")
	@Override
    void createUi(RelativeLayout relativeLayout) {
		final WebView webView = new WebView(getOwnerActivity());
		webView.setWebViewClient(new WebViewClient() {
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false makes the WebView load clicked links itself instead of handing
				// them to another app.
				return false;
            }
        });
		// A wide viewport together with overview mode shows pages zoomed out to fit the view
		// width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.loadUrl(url);
        relativeLayout.addView(webView, 
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT);
    }
 
	/**
     * @fn 		  onBackPressed
     * @brief    BackButtonのハンドリング
     */
	@Override
	public void onBackPressed() {
		// The back key goes through the manager, the same path the close button uses.
		manager.closeQandADialog();
	}
}
