/*
 * The WeChat SDK starts this activity with its answer; onCreate passes the intent to an API object
 * made with the app id, which calls onResp back.
 */
package com.ixvatra.izanagi.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.ixvatra.xiaoyouauthpaysdk.utils.IxvatraAuthPayUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// WeChat answers the login request here: the code goes on to the access token, a refusal to the listener.
public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, IxvatraAuthPayUtils.getWxAppId()).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req)
	{
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// Any other answer, even a successful one that is not an auth response, takes the failure
		// path with its numeric error code.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp)
			IxvatraAuthPayUtils.getWxAccessToken(((SendAuth.Resp) resp).code);
		else
			IxvatraAuthPayUtils.GetCodeFailed(String.valueOf(resp.errCode));
		// Closes the activity on both branches once the answer is passed on.
		finish();
	}
}
