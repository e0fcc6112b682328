/*
 * Five outcomes: success, three error kinds, or a connection failure.
 */
package com.galnenia.auth;

/**
 * Outcome of GalneniaAccount.changeMailaddress.
 */
public enum MailaddressUpdateResult {
	SUCCESS,

	ERROR_SAME_ID,

	ERROR_REGISTERED,

	ERROR,

	CONNECTION_ERROR,
}
