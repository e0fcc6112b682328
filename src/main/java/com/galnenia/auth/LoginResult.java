package com.galnenia.auth;

/**
 * Outcome of GalneniaAccount.loginAccount. SELECT_PLATFORM: the account holds data on both
 * platforms, so the login is repeated with the platform the user picks.
 */
public enum LoginResult {
	SUCCESS,

	ERROR,

	SELECT_PLATFORM,

	NETWORK_ERROR,
}
