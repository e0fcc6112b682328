/*
 * Splits Alipay's raw answer into its three fields; unknown keys are skipped and missing ones stay
 * empty.
 */
package com.ixvatra.xiaoyouauthpaysdk.utils;

// Alipay's answer: resultStatus={...};memo={...};result={...}
public class AliPayResult
{
	private String resultStatus = "";
	private String memo = "";
	private String result = "";

	public AliPayResult(String rawResult)
	{
		// Splitting on "};" eats the closing brace of every item but the last, which is trimmed
		// below: resultStatus={7};memo={x} yields the items resultStatus={7 and memo={x}.
		for (String item : rawResult.split("\\};"))
		{
			int i = item.indexOf("={");
			if (i < 0)
				continue;
			String value = item.substring(i + 2);
			if (value.endsWith("}"))
				value = value.substring(0, value.length() - 1);
			String key = item.substring(0, i);
			if (key.equals("resultStatus"))
				resultStatus = value;
			else if (key.equals("memo"))
				memo = value;
			else if (key.equals("result"))
				result = value;
		}
	}

	public String getResultStatus()
	{
		return resultStatus;
	}

	public String getMemo()
	{
		return memo;
	}

	public String getResult()
	{
		return result;
	}
}
