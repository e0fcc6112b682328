package com.galnenia.auth.view;

/**
 * テキスト表示するメッセージIDの列挙族
 *
 */
public enum MsgId {
	/** 非対応機種のエラーメッセージ */
	MSG_NOT_SUPPORTED_ERROR,
	/** 初期選択画面の最上部の文言 */
	MSG_FIRST,
	/** メールアドレス */
	MSG_MAILADDRESS,
	/** 文字列数表記 */
	MSG_KETA,
	/** パスワード */
	MSG_PASSWORD,
	/** パスワードを忘れた方へ */
	MSG_FORGET_PASSWORD,
	/** 登録情報を保存する */
	MSG_SAVE_PASSWORD,
	/** 新規登録 */
	MSG_REGIST,
	/** ログイン */
	MSG_LOGIN,
	/** ログアウト */
	MSG_LOGOUT,
	/** Q&A */
	MSG_QA,
	/** キャンセル */
	MSG_CANCEL,
	/** 登録情報リセット */
	MSG_RESET_INFO,
	/** 送信 */
	MSG_SEND,
	/** 確認メール */
	MSG_CONFIRM_MAIL,
	/** 登録済み */
	MSG_REGISTERD_ALEADY,
	/** メールアドレスは既に登録済み */
	MSG_MAIL_ALEADY,
	/** 登録に失敗しました */
	MSG_REGISTER_FAILED,
	/** ログインに成功しました */
	MSG_LOGIN_SUCCESS,
	/** ログインに失敗しました */
	MSG_LOGIN_FAILED,
	/** パスワードリセット確認 */
	MSG_RESET_CONFIRM,
	/** パスワードリセット失敗時 その1 */
	MSG_RESET_FAILED1,
	/** パスワードリセット失敗時 その2 */
	MSG_RESET_FAILED2,
	/**
	 *  アカウントの選択
	 */
	MSG_ACCOUNT_SELECT,
	/**
	 *  複数アカウント
	 */
	MSG_MULTI_ACCOUNT,
	/** iOSアカウント */
	MSG_IOS_ACCOUNT,
	/** Androidアカウント */
	MSG_ANDROID_ACCOUNT,


	/** ネットワークエラー */
	MSG_NETWORK_ERROR,
	/** ネットワークリトライメッセージ */
	MSG_NETWORK_RETRY,
	/** Googleアカウントのエラー */
	MSG_GOOGLEAACCOUNT_ERROR,
	/** 公式サイト */
	MSG_OFFICIALSITE,
	/** 認証サーバーエラーメッセージ */
	MSG_AUTHSERVER_ERROR,
	/** メンテナンス中 */
	MSG_MAINTENANCE,
	/** アカウント情報の変更 */
	MSG_UPDATE_ACCOUNT,
	/** メールアドレスの変更 */
	MSG_UPDATE_MAIL,
	/** パスワードの変更 */
	MSG_UPDATE_PASSWORD,
	/** メールアドレス変更のメッセージ */
	MSG_UPDATE_MAIL_MSG,
	/** メールアドレス変更の確認メール */
	MSG_CONFIRM_UPDATE_MAIL,
	/** メールアドレス変更エラー その1 */
	MSG_UPDATE_MAIL_ERROR1,
	/** メールアドレス変更エラー その2 */
	MSG_UPDATE_MAIL_ERROR2,

	/**
	 * The lone semicolon ends the constant list, so new entries can be added above it, each
	 * followed by a comma, without touching this line. Dialogs pass these constants to
	 * manager.getLocalize().GetString to get the text they show.
	 */
	;
}
