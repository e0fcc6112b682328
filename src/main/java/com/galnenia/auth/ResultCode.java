/*
 * Result values: one success, error kinds for account, network, ID, token and permission, plus
 * permission-intent and maintenance.
 */
package com.galnenia.auth;

public enum ResultCode {
	SUCCESS,

	ERROR_CANT_FIND_GOOGLE_ACCOUNT,

	ERROR_NETWORK,

	ERROR_GALNENIA_ID,

	ERROR_GALNENIA_TOKEN,

	ERROR_NETWORK_RETRYCONNECT,

	ERROR_NETWORK_OFFICIALSITE,

	INTENT_ACCESS_PERMISSION,

	ERROR_PERMISSION_CANCELLED,

	MAINTENANCE,
}
