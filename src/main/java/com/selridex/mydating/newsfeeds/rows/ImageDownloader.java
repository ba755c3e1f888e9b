/*
 * Loads row pictures off the UI thread through a fixed pool of five threads and a shared
 * CacheMemmory. Rows record in the history map which URL each ImageView last asked for; a finished
 * load posts to the UI thread and sets its bitmap only while the map still holds that same URL for
 * the view. cleanup clears cache and history and shuts the pool down, so queue cannot submit work
 * after it.
 */
package com.selridex.mydating.newsfeeds.rows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.CacheMemmory;
import com.selridex.mydating.util.SetImage;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {

	Map<ImageView, String> _history;		
	CacheMemmory _cache;	
	final int _err = R.drawable.default_icon;
	ExecutorService executorService; 
	Context _ctx;
	
	public ImageDownloader(CacheMemmory c) {
		executorService = Executors.newFixedThreadPool(5);
		// Weak keys let ImageViews that are no longer referenced elsewhere drop out of the map.
		_history = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		_cache = c;
		// The context must be an Activity, because LoadImage casts it to post results to the UI
		// thread.
		_ctx = c.getContext();
	}
	
	class ImageUrlWrapper {
		ImageView image;
		String url;
		int sex;
		public ImageUrlWrapper(ImageView image, String url, int sex) {
			this.image = image;
			this.url = url;
			this.sex = sex;
		}		
	}
	
	void queue(ImageView image, String url, int sex){
		executorService.submit(new LoadImage(new ImageUrlWrapper(image, url, sex)));
	}
	
	CacheMemmory getCache(){
		return _cache;
	}
	
	public void insertHistory(ImageView vw, String strurl){
		_history.put(vw, strurl);
	}
	
	/**
	 * A load is stale when the view has no entry or a newer URL, for example history "b.jpg?2"
	 * against a load of "a.jpg?1".
	 */
	boolean imageViewReused(ImageUrlWrapper photoToLoad){
		String tag = _history.get(photoToLoad.image);
	    
	    if(tag == null || !tag.equals(photoToLoad.url))
	        return true;
	    else
	    	return false;
	}

	public void cleanup(){
		_cache.clear();
		_history.clear();
		executorService.shutdown();
	}
	
	class LoadImage implements Runnable{ //Object for separate thread from UI thread

		ImageUrlWrapper wrapper;
		public LoadImage(ImageUrlWrapper urlWrapper) {
			wrapper = urlWrapper;
		}
		
		@Override
		public void run() {
			// Runs on a pool thread; a null bitmap is not cached, so the next bind of that URL
			// queues it again.
			final Bitmap _bmp = SetImage.getImageResource(wrapper.url, wrapper.sex, _ctx);
			if(_bmp!=null)
				_cache.put(wrapper.url, _bmp);
			
			((Activity)_ctx).runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if(imageViewReused(wrapper)){
						return;
					}
					
					if(_bmp!=null)
						wrapper.image.setImageBitmap(_bmp);
				}
			});
			
		}
		
	}

}
