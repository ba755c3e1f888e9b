package com.selridex.mydating.util;

import android.content.Context;

import java.io.File;

/**
 * The files downloaded images are cached in, one per url. Until a FileCache is made the files go to
 * the temporary folder; after that to the application's cache folder.
 */
public class FileCache {

	private static File cacheDir = new File(System.getProperty("java.io.tmpdir"));

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public static File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}
}
