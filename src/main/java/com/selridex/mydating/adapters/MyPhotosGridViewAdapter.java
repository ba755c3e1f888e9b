/*
 * Shows a grid of photos, one per string in the list. Each cell gets a placeholder, then a bitmap
 * from an in-memory cache or one downloaded on a five-thread pool from MainActivity.IMAGE_URL plus
 * that string. Downloaded bitmaps are posted back through the activity. history holds the last
 * string bound to each ImageView, so a late download is drawn only if the cell still wants it.
 * notifyDataSetInvalidated sets Stopped so that queued and running downloads quit.
 */
package com.selridex.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belnevio.mydating.R;
import com.selridex.mydating.MainActivity;
import com.selridex.mydating.util.CacheMemmory;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyPhotosGridViewAdapter extends BaseAdapter {
	 private final ArrayList<String> data;
	 private final Activity activity;
	    /**
	     * The inflater is static, so every instance shares it and it holds whichever activity's
	     * inflater the last constructor stored.
	     */
	    private static LayoutInflater inflater=null;
	    public MyPhotosGridViewAdapter(Activity a,ArrayList<String> mylist){
	    	activity=a;
	    	data=mylist;
	    	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	// cache and downloader are fields declared further down; both must exist before the
	    	// first getView.
	    	cache=new CacheMemmory();
			  downloader=new ImageDownload();
	    }
	@Override
	public int getCount() {
		 return  data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}public class ViewHolder {
		ImageView image;
	}
	 final int err_id=R.drawable.icon;
		volatile boolean Stopped=false;
		Bitmap bit;
		String url;
		CacheMemmory cache;
		ImageDownload downloader;

		int img=R.drawable.ic_menu_gallery;
		Map<ImageView,String> history=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vv=convertView;
		ViewHolder holder;
		if(vv==null)
		      {vv=inflater.inflate(R.layout.item, null);
		      holder=new ViewHolder();
		      holder.image=(ImageView)vv.findViewById(R.id.image);
		      vv.setTag(holder);
		      }else
		    	  holder=(ViewHolder)vv.getTag();
		// Stops any animation left on a reused cell before it is rebound.
		holder.image.clearAnimation();
		holder.image.setImageResource(img);
		url=data.size()>=position?data.get(position).toString():"";
		// The list string, not the full address, is both the history value and the cache key;
		// IMAGE_URL is prepended only inside LoadImage.
		history.put(holder.image, url);
		bit=cache.get(url);
		if(bit!=null)holder.image.setImageBitmap(bit);else
			downloader.queue(holder.image, url);
	      return vv;
	}
	class ImageDownload{
		ExecutorService executorService=Executors.newFixedThreadPool(5);
		public ImageDownload(){
			Utils.endIdleThreads(executorService);
		}
		void queue(ImageView imgvw,String url){
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw, url)));
		}
	}
	class LoadImage implements Runnable{
		ImageUrlWrapper wrapper;
		public LoadImage(ImageUrlWrapper wrapper) {
			this.wrapper=wrapper;
		}
	
		@Override
		public void run() {
			// Checked before and after the blocking download, so an invalidation during it keeps
			// the bitmap out of the cache and off the cell.
			if(Stopped)return;
			final Bitmap _bmp=SetImage.downloadFile(MainActivity.IMAGE_URL+wrapper.url,activity, false);
			if(Stopped)return;
			// A null result isn't cached, so the cell's next getView queues the download again.
			if (_bmp!=null) cache.put(wrapper.url, _bmp);
			activity.runOnUiThread(new Runnable(){
				public void run(){
					if(!Stopped & !imageViewReused(wrapper)){
						if(_bmp!=null)wrapper.image.setImageBitmap(_bmp);
					
					}
				}
			});
		}
		
	}
	class ImageUrlWrapper{ 
		ImageView image;
		String url;
		public ImageUrlWrapper(ImageView image,String url) {
			this.image=image;this.url=url;
		}
	}
	/**
	 * Returns true, meaning discard, when the cell has no entry (as after history.clear()) or its
	 * latest string differs from the one the download was for.
	 */
	boolean imageViewReused(ImageUrlWrapper photoToLoad){
		String tag=history.get(photoToLoad.image);
		if(tag==null)return true;
		
		 else return !tag.equals(photoToLoad.url);
	}

	@Override
	public void notifyDataSetInvalidated() {
		Stopped=true;
		history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}
}
