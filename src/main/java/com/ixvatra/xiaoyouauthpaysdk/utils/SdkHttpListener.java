package com.ixvatra.xiaoyouauthpaysdk.utils;

public interface SdkHttpListener
{
	// the answer's body, or null when the request failed
	public void onResponse(String response);
	public void onCancelled();
}
