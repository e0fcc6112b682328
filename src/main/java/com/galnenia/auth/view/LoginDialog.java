/*
 * Builds the e-mail and password login dialog and sends its input to AuthViewManager.tryLogin.
 * createUi reads the saved-login state from GalneniaAccount. When a login is saved, the mail field
 * shows the stored account ID and the password field shows a run of 'x' as long as the stored
 * password, and login sends the stored password unless the user has focused the password field.
 * The save check box choice is written back to GalneniaAccount when login is pressed.
 * clearTextField sets a flag that createUi reads to blank both fields.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnenia.auth.GalneniaAccount;

public class LoginDialog extends AuthDialogBase{
	/**
	 * These ids are given to the input table, the update-account link and the save check box so
	 * that RelativeLayout rules such as BELOW, ALIGN_LEFT and RIGHT_OF can refer to those views;
	 * the three values must stay distinct within this layout.
	 */
	private final int InputLayoutId               = 1;
	private final int UpdateAccountLayoutId       = 2;
	private final int SaveCheckBoxLayoutId        = 3;

	/**
	 * Check box images scaled to 35 x 35 dp in the constructor; the check listener in createUi
	 * swaps between them so the box always shows the image that matches its state.
	 */
	protected BitmapDrawable checkOnDrawable = null;
	protected BitmapDrawable checkOffDrawable = null;

	/**
	 * Logout and login backgrounds, built in the constructor and applied to those two buttons in
	 * createUi.
	 */
	private BitmapDrawable button2BaseDrawable;
	private BitmapDrawable button3BaseDrawable;

	// メールアドレス入力
	private EditText mailInput;
	// パスワード入力
	private EditText passwordInput;
	// ログイン情報を保存するか
	private CheckBox saveCheckBox;

	/**
	 * True means the text in passwordInput is sent as the password; false means the saved password
	 * from GalneniaAccount is sent. createUi sets it to true when nothing is saved, and the focus
	 * listener sets it to true as well; nothing in this class sets it back to false.
	 */
	private boolean isChangePass = false;

	// 入力欄をクリアするかどうか
	private boolean isClear = false;

	/**
	 * onBmp and offBmp become the two check box images; buttonBmp is cut three times with a 6 dp
	 * corner radius, at the sizes that the createUi LayoutParams use.
	 */
	public LoginDialog(Context context, AuthViewManager manager,
			Bitmap dialogBmp, Bitmap buttonBmp, Bitmap closeBmp,
			Bitmap onBmp, Bitmap offBmp) {
		super(context, manager, dialogBmp, buttonBmp, closeBmp);
		checkOnDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(onBmp, manager.dpToScaledPix(35), manager.dpToScaledPix(35), true));
		checkOffDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(offBmp, manager.dpToScaledPix(35), manager.dpToScaledPix(35), true));
		// QandAのボタン Width = 60 Height = 30
		button1BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(60), manager.dpToScaledPix(30)));
		// ログアウトのボタン Width = 80 Height = 25
		button2BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(80), manager.dpToScaledPix(25)));
		// ログインのボタン Width = 90 Height = 30
		button3BaseDrawable = new BitmapDrawable(ViewUtil.getRoundedCornerScaledBitmap(buttonBmp,
				manager.dpToScaledPix(6), manager.dpToScaledPix(90), manager.dpToScaledPix(30)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void createUi(RelativeLayout relativeLayout) {
		// This one read decides the prefilled mail, the dummy password, the starting value of
		// isChangePass and the starting state of the check box.
		boolean isSaved = GalneniaAccount.getInstance().getSaveFlag();

		// With no saved login there is no stored password to fall back on, so the typed field text
		// is always the one sent.
		if(!isSaved) isChangePass = true;

		// テーブルレイアウトを作成
		TableLayout tableLayout = new TableLayout(this.getOwnerActivity());
		relativeLayout.addView(tableLayout);
		// The id lets the later rules place the update link and the check box relative to this
		// table.
		tableLayout.setId(InputLayoutId);

		// メールアドレス入力欄を作成
		TableRow mailRow = new TableRow(this.getOwnerActivity());
		tableLayout.addView(mailRow);
		mailRow.setMinimumHeight(manager.dpToScaledPix(30));

		// メールアドレスの文字列を入れる
		TextView mailInfo = new TextView(this.getOwnerActivity());
		mailInfo.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		mailInfo.setText(manager.getLocalize().GetString(MsgId.MSG_MAILADDRESS));

		// The label column is 60 dp wide and the input beside it is given 220 dp, so each row is
		// laid out as 60 + 220 dp.
		TableRow.LayoutParams mailTableRowParams = new TableRow.LayoutParams(
			manager.dpToScaledPix(60),
			manager.dpToScaledPix(35)
			);
		mailTableRowParams.gravity = Gravity.CENTER_HORIZONTAL;
		mailRow.addView(mailInfo, mailTableRowParams);
		mailInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInfo.setTextColor(Color.BLACK);

		// mailInputにメール入力フィールドを生成
		mailInput = new EditText(this.getOwnerActivity());
		mailInput.setBackgroundResource(android.R.drawable.edit_text);
		mailInput.setTextColor(Color.BLACK);
		mailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		// The text class combined with the e-mail-address variation asks the input method for an
		// e-mail-style keyboard.
		mailInput.setInputType(EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE | EditorInfo.TYPE_CLASS_TEXT |
				EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		if (isSaved)
		 mailInput.setText(GalneniaAccount.getInstance().getAccountID());

		// This runs after the saved ID is written, so a pending clearTextField request takes
		// precedence over the saved value.
		if (isClear) mailInput.setText("");
		// Added with a fixed 220 dp width and FILL_PARENT height within its row.
		mailRow.addView(mailInput, manager.dpToScaledPix(220), ViewGroup.LayoutParams.FILL_PARENT);
		mailInput.setCursorVisible(true);

		// パスワード入力欄を作成
		TableRow passwordRow = new TableRow(this.getOwnerActivity());
		tableLayout.addView(passwordRow);
		passwordRow.setMinimumHeight(manager.dpToScaledPix(35));

		// パスの文字列を入れる
		TextView passwordInfo = new TextView(this.getOwnerActivity());
		passwordInfo.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		passwordInfo.setText(manager.getLocalize().GetString(MsgId.MSG_PASSWORD));
		passwordInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		passwordInfo.setTextColor(Color.BLACK);

		TableRow.LayoutParams passwordRowLayoutParam = new TableRow.LayoutParams(
				manager.dpToScaledPix(60),
				manager.dpToScaledPix(30));
		passwordRowLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		passwordRow.addView(passwordInfo, passwordRowLayoutParam);

		// The placeholder is built from the stored length alone. For example, a saved password of
		// 8 characters makes the loop append 'x' eight times, giving "xxxxxxxx". The stored
		// password itself is not put into the field here.
		String dummyPass = "";
		if(isSaved){
			// パスワードの文字列数を取得
			int passwordNum = GalneniaAccount.getInstance().getAccountPasswordNum();
			for(int i = 0; i < passwordNum; i++){
				// パスワードの文字数の分だけダミーを追加
				dummyPass += "x";
			}
		}

		// passwordInputにパスワード入力フィールドを生成
		passwordInput = new EditText(this.getOwnerActivity());
		passwordInput.setBackgroundResource(android.R.drawable.edit_text);
		passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		passwordInput.setHint(manager.getLocalize().GetString(MsgId.MSG_KETA));
		// The password variation masks the text, so the placeholder reads as a password of the
		// right length.
		passwordInput.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
		passwordInput.setTextColor(Color.GRAY);
		passwordInput.setText(dummyPass);

		// As with the mail field, this clear runs after the dummy text is set, so the flag takes
		// precedence.
		if (isClear) passwordInput.setText("");
		// ユーザーが直接パスワードフィールドを選択した場合
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Focusing the field discards the placeholder and switches to sending typed text.
			// After that, login sends whatever is in the field, even an empty string.
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// パス変更フラッグをtrueに
					isChangePass = true;
					// 入力フィールドを初期化
					passwordInput.setText("");
				}
			}
		});
		passwordRow.addView(passwordInput, manager.dpToScaledPix(220), ViewGroup.LayoutParams.FILL_PARENT);

		// 登録内容の変更リンク
		TextView updateAccountText = new TextView(this.getOwnerActivity());
		SpannableStringBuilder updateAccountString = new SpannableStringBuilder(manager.getLocalize().GetString(MsgId.MSG_UPDATE_ACCOUNT));
		// The ClickableSpan runs from index 0 to the string's length, so a tap anywhere on the
		// localized text opens the account-update selection dialog.
		updateAccountString.setSpan(new ClickableSpan() {
			/**
			 * 登録内容変更ダイアログを起動
			 */
			public void onClick(View widget) {
				manager.debugOutput("登録内容の変更");
				manager.createDialog(AuthViewManager.ACCOUNT_UPDATE_SELECT_DIALOG);
			}
		}, 0, updateAccountString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		updateAccountText.setId(UpdateAccountLayoutId);
		updateAccountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_MIDIUM));
		updateAccountText.setText(updateAccountString);
		// LinkMovementMethod is what passes touches on the text to the ClickableSpan; without it,
		// taps on the span would do nothing.
		updateAccountText.setMovementMethod(LinkMovementMethod.getInstance());

		RelativeLayout.LayoutParams updateAccountParams = new RelativeLayout.LayoutParams
				(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		// Placed below the input table and right-aligned with it.
		updateAccountParams.addRule(RelativeLayout.BELOW, InputLayoutId);
		updateAccountParams.addRule(RelativeLayout.ALIGN_RIGHT, InputLayoutId);

		relativeLayout.addView(updateAccountText, updateAccountParams);

		// ログイン情報保存フラッグ
		saveCheckBox = new CheckBox(this.getOwnerActivity());
		saveCheckBox.setId(SaveCheckBoxLayoutId);
		RelativeLayout.LayoutParams saveCheckBoxLayout = new RelativeLayout.LayoutParams(
				manager.dpToScaledPix(25),
				manager.dpToScaledPix(25));

		// Placed below the update link and left-aligned with the input table, so the check box
		// lines up with the row labels.
		saveCheckBoxLayout.addRule(RelativeLayout.BELOW, UpdateAccountLayoutId);
		saveCheckBoxLayout.addRule(RelativeLayout.ALIGN_LEFT, InputLayoutId);

		// 保存済みの場合は、チェックボックスを記憶させているためtrue
		if (isSaved) {
			saveCheckBox.setButtonDrawable(checkOnDrawable);
			saveCheckBox.setChecked(true);
		}
		else {
			saveCheckBox.setButtonDrawable(checkOffDrawable);
			saveCheckBox.setChecked(false);
		}
		relativeLayout.addView(saveCheckBox, saveCheckBoxLayout);

		// The listener is attached after the initial setChecked call above, so setting the
		// starting state does not trigger it.
		saveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			/**
			 * 登録情報の保存 変更時の処理
			 */
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					saveCheckBox.setButtonDrawable(checkOnDrawable);
				}else{
					saveCheckBox.setButtonDrawable(checkOffDrawable);
				}
			}
		});

		// 登録情報を保存するテキスト
		TextView saveInfo = new TextView(this.getOwnerActivity());
		saveInfo.setText(manager.getLocalize().GetString(MsgId.MSG_SAVE_PASSWORD));
		saveInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		saveInfo.setTextColor(Color.BLACK);

		RelativeLayout.LayoutParams saveInfoLayout = new RelativeLayout.LayoutParams
				(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		// Label placed to the right of the check box, on the same text baseline.
		saveInfoLayout.addRule(RelativeLayout.RIGHT_OF, SaveCheckBoxLayoutId);
		saveInfoLayout.addRule(RelativeLayout.ALIGN_BASELINE, SaveCheckBoxLayoutId);

		relativeLayout.addView(saveInfo, saveInfoLayout);

		// QandAボタンの追加
		Button qaButton = new Button(this.getOwnerActivity());

		qaButton.append(manager.getLocalize().GetString(MsgId.MSG_QA));
		qaButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_MIDIUM));
		qaButton.setTextColor(Color.BLACK);
		qaButton.setBackgroundDrawable(button1BaseDrawable);
		qaButton.setPadding(0, 0, 0, 0);
		qaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				manager.createQandADialog();
			}
		});

		RelativeLayout.LayoutParams qaButtonLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(60) , manager.dpToScaledPix(30));
		// alignWithParent makes a rule whose anchor is missing or gone fall back to the parent's
		// edge.
		qaButtonLayout.alignWithParent = true;
		qaButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		qaButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		qaButtonLayout.bottomMargin = manager.dpToScaledPix(5);
		relativeLayout.addView(qaButton, qaButtonLayout);

		// ログアウトボタンを配置
		Button logoutButton = new Button(this.getOwnerActivity());

		logoutButton.append(manager.getLocalize().GetString(MsgId.MSG_LOGOUT));
		logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		logoutButton.setTextColor(Color.BLACK);
		logoutButton.setBackgroundDrawable(button2BaseDrawable);
		logoutButton.setPadding(0, 0, 0, 0);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				manager.debugOutput("SubmitBottunClicked manager.tryLogout();");
				// Logout goes straight to the manager and reads neither input field.
				manager.tryLogout();
			}
		});
		RelativeLayout.LayoutParams logoutLayout = new RelativeLayout.LayoutParams(
				manager.dpToScaledPix(80), manager.dpToScaledPix(25));
		logoutLayout.alignWithParent = true;
		logoutLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		logoutLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		logoutLayout.bottomMargin = manager.dpToScaledPix(5);
		relativeLayout.addView(logoutButton, logoutLayout);

		// ログインボタン
		Button loginButton = new Button(this.getOwnerActivity());

		loginButton.setPadding(0, 0, 0, 0);
		loginButton.append(manager.getLocalize().GetString(MsgId.MSG_LOGIN));
		loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		loginButton.setTextColor(Color.BLACK);
		loginButton.setBackgroundDrawable(button3BaseDrawable);
		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				manager.debugOutput("SubmitBottunClicked manager.tryLogin");
				// ログイン情報保存チェックボックスの変更をデータに保存
				GalneniaAccount.getInstance().setSaveFlag(saveCheckBox.isChecked());

				String mail = mailInput.getText().toString();

				// 選択中のプラットフォームをクリア
				GalneniaAccount.getInstance().clearSelectedPlatform();

				// Decides which password is sent: the typed text with a third argument of true, or
				// the stored password with false. The mail is always read from the field, so an
				// edited address is sent together with the stored password.
				if(isChangePass){
					String pass = passwordInput.getText().toString();
					manager.tryLogin(mail, pass, true);
				}else{
					String pass = GalneniaAccount.getInstance().getAccountPassword();
					manager.tryLogin(mail, pass, false);
				}
			}
		});

		RelativeLayout.LayoutParams loginLayout = new RelativeLayout.LayoutParams(
				manager.dpToScaledPix(90), manager.dpToScaledPix(30));
		loginLayout.alignWithParent = true;
		loginLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		loginLayout.addRule(RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
		loginLayout.bottomMargin = manager.dpToScaledPix(5);
		relativeLayout.addView(loginButton, loginLayout);
	}

	/**
	 * Only sets the flag. The fields are blanked the next time createUi runs, and the flag stays
	 * set for any later builds because nothing here resets it.
	 */
	public void clearTextField() {
		isClear = true;
	}

}
