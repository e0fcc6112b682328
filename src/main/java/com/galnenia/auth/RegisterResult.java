/*
 * Six outcomes: success, four error kinds, or a network failure.
 */
package com.galnenia.auth;

/**
 * Outcome of GalneniaAccount.registerAccount.
 */
public enum RegisterResult {
	SUCCESS,

	ERROR_MAIL,

	ERROR_SAME_ID,

	ERROR_PARAM,

	ERROR_REGISTERED,

	NETWORK_ERROR,
}
