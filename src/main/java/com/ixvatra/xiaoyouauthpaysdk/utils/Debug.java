/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.ixvatra.xiaoyouauthpaysdk.utils;

import android.util.Log;

public class Debug
{
	public static void Log(String sMsg)
	{
		Log.d("IxvatraAuthPay", sMsg);
	}
}
