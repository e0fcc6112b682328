/*
 * Holds the string keys shared by the login and payment code: extras for its activity, endpoint
 * paths relative to the server URL, WeChat and Alipay settings, names of local files and config
 * entries, and the names of layouts, view ids and strings fetched from resources by name.
 */
package com.ixvatra.xiaoyouauthpaysdk.utils;

public class XY_Constants
{
	// SdkActivity launch extras
	public static final String IXVATRA_ACTIVITY_FUNCTION			= "xy_function";
	/**
	 * Unlike the keys around them these two lack the xy_ prefix, so they read as values of the
	 * function extra rather than keys.
	 */
	public static final String IXVATRA_ACTIVITY_LOGIN				= "login";
	public static final String IXVATRA_ACTIVITY_PAY					= "pay";
	/**
	 * Order and product keys; IXVATRA_ACTIVITY_PRODUCT_NAME has the same text as
	 * IXVATRA_ID_PRODUCTNAME, which does no harm since extras and view ids are looked up in
	 * separate places.
	 */
	public static final String IXVATRA_ACTIVITY_ORDER_ID			= "xy_order_id";
	public static final String IXVATRA_ACTIVITY_PRODUCT_NAME		= "xy_product_name";
	public static final String IXVATRA_ACTIVITY_PRODUCTDESCRIBTION	= "xy_product_description";
	public static final String IXVATRA_ACTIVITY_PRICE				= "xy_price";
	public static final String IXVATRA_ACTIVITY_ID					= "xy_id";

	// SDK server
	public static final String IXVATRA_SERVER_URL					= "https://sdk.ixvatra.example/";
	/**
	 * Paths carry no leading slash and the server URL ends in one, so plain concatenation puts a
	 * single slash between them.
	 */
	public static final String IXVATRA_SERVER_API_LOGIN				= "api/login";
	public static final String IXVATRA_SERVER_API_REGISTER			= "api/register";
	public static final String IXVATRA_SERVER_API_GET_VERIFICATION	= "api/verification";
	public static final String IXVATRA_SERVER_API_CHANGE_PASSWORD	= "api/password";
	public static final String IXVATRA_SERVER_API_VALIDATE			= "api/validate";
	/**
	 * Payment endpoints sit under pay/, account endpoints under api/.
	 */
	public static final String IXVATRA_SERVER_API_ALI_SIGN			= "pay/alipay/sign";
	public static final String IXVATRA_SERVER_API_WX_ORDER			= "pay/weixin/order";
	/**
	 * When used as a CryptAES key, its UTF-8 form must be 16, 24 or 32 bytes long for AES to
	 * accept it.
	 */
	public static final String IXVATRA_ENCRYPTION_KEY				= "Ixv4tr4XyS3rv3rK";

	// WeChat OAuth, Alipay
	public static final String WEIXIN_GET_CODE_URL					= "https://api.weixin.qq.com/sns/oauth2/access_token?";
	/**
	 * Both OAuth URLs already end in a question mark, so query parameters are appended to them
	 * with no separator.
	 */
	public static final String WEIXIN_REFRESH_ACCESSTOKEN_URL		= "https://api.weixin.qq.com/sns/oauth2/refresh_token?";
	public static final String IXVATRA_WX_APPSECRET					= "0f3871f44de51e923037ecca7cd0be76";
	public static final String IXVATRA_ALI_PARTNER					= "2088000000000001";
	public static final String IXVATRA_ALI_SELLER					= "pay@ixvatra.example";
	public static final String IXVATRA_ALI_NOTIFY_URL				= "https://sdk.ixvatra.example/pay/alipay/notify";
	/**
	 * The only int in this class; it is a flag value rather than a string key.
	 */
	public static final int IXVATRA_ALI_SDK_PAY_FLAG				= 1;

	// local files and config keys
	public static final String IXVATRA_PATH							= "/Ixvatra";
	/**
	 * These file names carry no slash or extension; IXVATRA_PATH, with its leading slash, is the
	 * only path-like value in this group.
	 */
	public static final String IXVATRA_TOKEN_FILE					= "xy_token";
	public static final String IXVATRA_ACCOUNT_FILE					= "xy_accounts";
	public static final String IXVATRA_GAME_CONFIG_FILE				= "xy_config";
	public static final String IXVATRA_WX_ACCOUNT_FILE				= "xy_wx_account";
	public static final String IXVATRA_GAME_CONFIG_AUTOLOGIN		= "autologin";
	public static final String IXVATRA_LAST_LOGIN_CODE				= "lastlogin";

	// resources, looked up by name
	public static final String IXVATRA_LAYOUT_DEF_TYPE				= "layout";
	/**
	 * These equal Android's resource type names, the defType of a by-name lookup such as
	 * Resources.getIdentifier; a wrong value there makes the lookup return 0 instead of throwing.
	 */
	public static final String IXVATRA_ID_DEF_TYPE					= "id";
	public static final String IXVATRA_STRING_DEF_TYPE				= "string";

	/**
	 * Each must equal a layout file name in the app's resources; renaming the file without the
	 * constant breaks the lookup.
	 */
	public static final String IXVATRA_LAYOUT_NAME_LOGIN_SELECT		= "xy_login_select";
	public static final String IXVATRA_LAYOUT_NAME_AUTOLOGIN		= "xy_auto_login";
	public static final String IXVATRA_LAYOUT_NAME_LOGIN_MAIN		= "xy_login_main";
	public static final String IXVATRA_LAYOUT_NAME_LOGIN_REGISTER	= "xy_login_register";
	public static final String IXVATRA_LAYOUT_NAME_LOGIN_FORGOTPASSWORD	= "xy_login_forgotpassword";
	public static final String IXVATRA_LAYOUT_NAME_PAY_MAIN			= "xy_pay_main";
	public static final String IXVATRA_LAYOUT_NAME_ACCOUNT_LIST		= "xy_account_list_item";

	/**
	 * Each must equal an android:id name in those layouts; several differ from their constant
	 * names, for example IXVATRA_ID_NEW_REGISTER_BTN holds xy_register_btn.
	 */
	public static final String IXVATRA_ID_LOGIN_SELECT_IXVATRA_BTN	= "xy_login_select_xy_btn";
	public static final String IXVATRA_ID_LOGIN_SELECT_WEIXIN_BTN	= "xy_login_select_wx_btn";
	public static final String IXVATRA_ID_AUTO_LOGIN_TEXT			= "xy_auto_login_text";
	public static final String IXVATRA_ID_AUTO_LOGIN_ACCOUNT		= "xy_auto_login_account";
	public static final String IXVATRA_ID_CHANGE_ACCOUNT_BTN		= "xy_change_account_btn";
	public static final String IXVATRA_ID_ACCOUNT_INPUT				= "xy_account_input";
	public static final String IXVATRA_ID_PASSWORD_INPUT			= "xy_password_input";
	public static final String IXVATRA_ID_AUTO_LOGIN_CHECK			= "xy_auto_login_check";
	public static final String IXVATRA_ID_LOGIN_BTN					= "xy_login_btn";
	public static final String IXVATRA_ID_NEW_REGISTER_PAGE			= "xy_new_register_page_btn";
	public static final String IXVATRA_ID_FORGOTPASSWORD_PAGE		= "xy_forgotpassword_page_btn";
	public static final String IXVATRA_ID_NEW_ACCOUNT_INPUT			= "xy_new_account_input";
	public static final String IXVATRA_ID_NEW_PASSWORD_INPUT		= "xy_new_password_input";
	public static final String IXVATRA_ID_VERICATION_INPUT			= "xy_verification_input";
	public static final String IXVATRA_ID_GET_VERIFICATION_BTN		= "xy_get_verification_btn";
	public static final String IXVATRA_ID_USER_AGREEMENT_CHECK		= "xy_user_agreement_check";
	public static final String IXVATRA_ID_NEW_REGISTER_BTN			= "xy_register_btn";
	public static final String IXVATRA_ID_CHANGE_PASSWORD_BTN		= "xy_change_password_btn";
	public static final String IXVATRA_ID_BACK_BTN					= "xy_back_btn";
	public static final String IXVATRA_ID_CLOSE_BTN					= "xy_close_btn";
	/**
	 * Same text as the product name extra; see above.
	 */
	public static final String IXVATRA_ID_PRODUCTNAME				= "xy_product_name";
	public static final String IXVATRA_ID_PRODUCT_PRICE				= "xy_product_price";
	public static final String IXVATRA_ID_ALI_PAY_BTN				= "xy_ali_pay_btn";
	public static final String IXVATRA_ID_WX_PAY_BTN				= "xy_wx_pay_btn";

	/**
	 * Each must exist as a string resource name; a missing one makes the lookup return 0 and the
	 * text cannot be loaded.
	 */
	public static final String IXVATRA_STRING_AUTO_LOGIN_IXVATRA	= "xy_auto_login_ixvatra";
	public static final String IXVATRA_STRING_AUTO_LOGIN_WEIXIN		= "xy_auto_login_weixin";
	public static final String IXVATRA_STRING_ERROR_ACCOUNT_EXIST	= "xy_error_account_exist";
	public static final String IXVATRA_STRING_ERROR_MOBLIE_EXIST	= "xy_error_mobile_exist";
	public static final String IXVATRA_STRING_ERROR_MAIL_EXIST		= "xy_error_mail_exist";
	public static final String IXVATRA_STRING_ERROR_ACCOUNT_AUTH	= "xy_error_account_auth";
	public static final String IXVATRA_STRING_ERROR_ACCOUNT_PASSWORD	= "xy_error_account_password";
	public static final String IXVATRA_STRING_ERROR_ACCOUNT_ERROR	= "xy_error_account_error";
	public static final String IXVATRA_STRING_ERROR_ACCOUNT_SERVER	= "xy_error_account_server";
	public static final String IXVATRA_STRING_ERROR_ACCOUNT_DEVICE	= "xy_error_account_device";
	public static final String IXVATRA_STRING_ERROR_ERROR			= "xy_error_error";
	public static final String IXVATRA_STRING_ERROR_ACCOUNT_PASSWORD_LENGTH	= "xy_error_account_password_length";
	public static final String IXVATRA_STRING_ERROR_VERIFICATION_FORMAT	= "xy_error_verification_format";
	public static final String IXVATRA_STRING_ERROR_USERAGREEMENT	= "xy_error_useragreement";
	public static final String IXVATRA_STRING_GET_VERIFICATION_RESULT_SUCCESS	= "xy_get_verification_success";
	public static final String IXVATRA_STRING_GET_VERIFICATION_RESULT_FAIL	= "xy_get_verification_fail";
	/**
	 * Pay flow texts: a progress message while the order is generated, then success or failure.
	 */
	public static final String IXVATRA_STRING_PAY_ORDER_GENERATING	= "xy_pay_order_generating";
	public static final String IXVATRA_STRING_PAY_RESULT_SUCCESS	= "xy_pay_result_success";
	public static final String IXVATRA_STRING_PAY_RESULT_FAIL		= "xy_pay_result_fail";
}
