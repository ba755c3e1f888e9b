/*
 * Shows notification rows, with a member name, text and time, and loads each member's profile
 * picture off the UI thread. getView reuses a Holder from recycled views and sets a placeholder.
 * It records the wanted URL in history, then shows a cached bitmap or hands the view and URL to
 * ImageDownload's pool. LoadImage fetches the picture with SetImage and caches it. It then applies
 * the picture on the UI thread only if loading has not been stopped and the view still wants that
 * URL. notifyDataSetInvalidated stops further results and empties both maps.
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
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.CacheMemmory;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationAdapter extends BaseAdapter
{
	LayoutInflater inflatorService;
	ArrayList<HashMap<String, String>> datapool;
	Bitmap bitmap;
	Context cxt;
	HashMap<String, String> datarow;
	CacheMemmory cache;
	/**
	 * Latest URL wanted by each ImageView. Weak keys let discarded views be collected, and access
	 * goes through a synchronized wrapper.
	 */
	Map<ImageView, String> history;
	ImageDownload downloader;
	final int _cach=R.drawable.ic_menu_gallery;
	final int err_id=R.drawable.icon;

	public NotificationAdapter(Context _cxt,ArrayList<HashMap<String, String>> pool)
	{
		this.datapool=pool;
		cxt=_cxt;
		history=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		// Unlike the Activity cast in the image tasks, the inflater comes from the system service,
		// but LoadImage still needs cxt to be an Activity.
		inflatorService=(LayoutInflater) _cxt.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		cache=new CacheMemmory();
		downloader=new ImageDownload();
	}
	@Override
	public int getCount()
	{
		return datapool.size();
	}

	@Override
	public Object getItem(int position)
	{
		return datapool.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view=convertView;
		datarow=datapool.get(position);
		Holder holder;
		if(view==null)
		{
			holder=new Holder();
			view=inflatorService.inflate(R.layout.notification_list_item, null);
			holder.profileimage=(ImageView) view.findViewById(R.id.notification_member_photo);
			holder.membername=(TextView) view.findViewById(R.id.notification_membername);
			holder.chattxt=(TextView) view.findViewById(R.id.notification_chattxt);
			holder.time=(TextView) view.findViewById(R.id.notification_time);
			view.setTag(holder);
		}
		else
			holder=(Holder) view.getTag();
		// The placeholder is set before binding, so a recycled row never keeps showing another
		// member's picture.
		holder.profileimage.setImageResource(_cach);
		// "$sex" is parsed at once, so a non-numeric value throws here, before any text is bound.
		int sex=Integer.parseInt(datarow.get("$sex").toString());
		String user=datarow.get("$username").toString();
		String msg=datarow.get("$text").toString();
		String time=datarow.get("$time").toString();
		holder.membername.setText(user);
		holder.chattxt.setText(msg);
		holder.time.setText(time);
		// The key is the picture URL plus "?" and the sex value, e.g. "u.png?1".
		String url=datarow.get("$profilepic").toString()+"?"+sex;
		// This is recorded before the cache lookup or queueing, so a task for this view's older
		// URL sees the mismatch and does not draw.
		history.put(holder.profileimage, url);
		bitmap=cache.get(url);
		if(bitmap!=null)
		{
			holder.profileimage.setImageBitmap(bitmap);
		}
		else
		{
			downloader.queue(holder.profileimage, url,sex);
		}
		return view;
	}
	
	class Holder
	{
		TextView membername,chattxt,time;
		ImageView profileimage;
	}
	
	class ImageDownload
	{
		ExecutorService executorService;
		public ImageDownload()
		{
			executorService=Executors.newFixedThreadPool(5);
			// The fixed pool of five threads bounds how many pictures download at once.
			Utils.endIdleThreads(executorService);
		}
		void queue(ImageView imgvw,String url,int sex)
		{
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw, url,sex)));
		}
	}
	
	/**
	 * Written by notifyDataSetInvalidated and read from pool threads, hence volatile.
	 */
	volatile boolean Stopped;
	class LoadImage implements Runnable
	{
		ImageUrlWrapper wrapper;
		public LoadImage(ImageUrlWrapper wper)
		{
			this.wrapper=wper;
		}
		
		@Override
		public void run()
		{
			// Checked on both sides of the blocking fetch, so a stopped adapter neither starts new
			// fetches nor caches late results.
			if(Stopped)
				return;
			final Bitmap _bmp=SetImage.getImageResource(wrapper.url, wrapper.sex, cxt);
			if(Stopped)
				return;
			if(_bmp!=null)
			{
				// A null result is not cached, so the same URL is tried again the next time its
				// row binds.
				cache.put(wrapper.url, _bmp);
			}
			((Activity) cxt).runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// On the UI thread, the bitmap is dropped if loading stopped, the view was
					// rebound to a different URL, or the fetch failed.
					if((Stopped|imageViewReused(wrapper))||_bmp==null)
						return;
					wrapper.image.setImageBitmap(_bmp);
				}
			});
		}
	}
	
	boolean imageViewReused(ImageUrlWrapper photoToLoad) 
	{
	        // A missing entry counts as reused, so after history.clear() no pending task draws
	        // into any view.
	        String tag=history.get(photoToLoad.image);
	        if(tag==null||!tag.equals(photoToLoad.url))
	            return true;
	        return false;
	}
	
	@Override
	public void notifyDataSetInvalidated() 
	{
		// Stopping first keeps in-flight tasks from adding to the cache as it is cleared.
		Stopped=true;
		history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}
	
	class ImageUrlWrapper
	{
		String url;
		ImageView image;
		int sex;
		public ImageUrlWrapper(ImageView img,String url,int sex)
		{
			this.image=img;
			this.url=url;
			this.sex=sex;
		}
	}
}
