package com.ixvatra.xiaoyouauthpaysdk.utils;

import android.app.Activity;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

// One request off the UI thread; the listener hears the answer (null when it failed) on the UI thread.
public class SdkHttpTask extends AsyncTask<HttpUriRequest, Void, String>
{
	private SdkHttpListener m_Listener;

	// the activity the request is made for; the answer goes to the listener alone
	public SdkHttpTask(Activity activity)
	{
	}

	// posts the parameters as a JSON body
	public void doPost(SdkHttpListener listener, JSONObject params, String url)
	{
		HttpPost post = new HttpPost(url);
		try
		{
			StringEntity entity = new StringEntity(params.toString(), "UTF-8");
			entity.setContentType("application/json; charset=utf-8");
			post.setEntity(entity);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		m_Listener = listener;
		execute(post);
	}

	public void doGet(SdkHttpListener listener, String url)
	{
		m_Listener = listener;
		execute(new HttpGet(url));
	}

	@Override
	protected String doInBackground(HttpUriRequest... request)
	{
		try
		{
			HttpResponse response = new DefaultHttpClient().execute(request[0]);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return body;
			Debug.Log("SdkHttpTask " + request[0].getURI() + " status " + response.getStatusLine());
		}catch (Exception e)
		{
			Debug.Log("SdkHttpTask " + request[0].getURI() + " failed: " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String response)
	{
		m_Listener.onResponse(response);
	}

	@Override
	protected void onCancelled()
	{
		m_Listener.onCancelled();
	}
}
