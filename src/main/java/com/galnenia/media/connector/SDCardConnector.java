package com.galnenia.media.connector;

import android.os.Environment;

import java.io.File;

/**
 * Where the SDK writes its debug files on the external storage.
 */
public class SDCardConnector {
	/** The folder of the debug files (made when missing). */
	public static String GetFilePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "galnenia");
		dir.mkdirs();
		return dir.getPath();
	}
}
