/*
 * Five values: success, three error cases, then a network failure.
 */
package com.galnenia.auth;

/**
 * Outcome of GalneniaAccount.resetPassword.
 */
public enum ResetResult {
	SUCCESS,

	ERROR_MAIL_MISSNG,

	ERROR_SENDMAIL,

	ERROR_MAIL_COUNT,

	NETWORK_ERROR,
}
