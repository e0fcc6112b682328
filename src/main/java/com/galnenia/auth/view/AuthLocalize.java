/*
 * Loads localized strings into a map keyed by MsgId name. They come from the asset file named
 * resource prefix + "asoauth_string_" + language + ".txt". For Russian and French the constructor
 * also overwrites the shared font sizes in AuthViewConst. A read failure is printed and leaves the
 * map empty or only partly filled.
 */
package com.galnenia.auth.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class AuthLocalize
{
  private HashMap<String, String> localizeHash = new HashMap<String, String>();
  
  public AuthLocalize(Activity activity,LocalizeId key,String resoource,String language)
  {
	  // These assignments change static fields for the whole process, so views sized before this
	  // constructor runs keep the old sizes.
	  if(language.equals("ru")){
		  AuthViewConst.FONT_DEFAULT =8;
		  AuthViewConst.FONT_SMALL = 6;
		  AuthViewConst.FONT_MIDIUM = 8;
	  }
	  if(language.equals("fr")){
		  AuthViewConst.FONT_DEFAULT =10;
	  }
	  
	  try
	  {
			AssetManager assetManager = activity.getAssets();
			InputStream inputStream = null;
		    try
		    {
		        inputStream = assetManager.open(resoource+"asoauth_string_"+language+ ".txt");
				// The reader uses the platform default charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String str;
				// each line is "key=value"; a line without a single value maps to an empty string
				while ((str = reader.readLine()) != null)
				{
					// For example, "MSG_CANCEL=" splits into one part, because split drops
					// trailing empty strings, and "K=a=b" splits into three; both store "".
					String[] splited = str.split("=");
					if(splited.length==2)
					{
						localizeHash.put(splited[0], splited[1]);
					}
					else
					{
						localizeHash.put(splited[0], "");
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
	  }
	  catch (IOException e)
	  {
		  e.printStackTrace();
	  }
  }

  public String GetString(MsgId key)
  {
	  // Returns null when the key was not in the file or the file could not be read.
	  return localizeHash.get(key.name());
  }
  
}
