package com.galnenia.auth.view;

/**
 * Language of the account menu. GalneniaAccount.openMenu loads the strings file named by its
 * lower-case name, e.g. asoauth_string_en.txt for EN.
 */
public enum LocalizeId {
	EN,

	FR,

	RU,
}
