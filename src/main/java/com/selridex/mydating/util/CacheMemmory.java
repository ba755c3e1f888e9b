package com.selridex.mydating.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory bitmap cache keyed by image url, shared by an adapter's rows and its download threads.
 */
public class CacheMemmory {

	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Context context;

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	public void clear() {
		cache.clear();
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public Context getContext() {
		return context;
	}
}
