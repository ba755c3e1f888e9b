/*
 * Binds a list of comment rows, each a map of "$"-prefixed string keys, to list items, and loads
 * each commenter's profile picture in the background. getView fills a recycled row through its
 * ViewHolder and first shows a placeholder. It then uses a bitmap cached under the picture URL, or
 * queues a LoadImage task on a five-thread pool. The history map holds the URL each ImageView
 * currently wants, and a finished task sets its bitmap on the UI thread only if the view still
 * wants that URL. notifyDataSetInvalidated raises the shared Stopped flag, and any task that
 * checks the flag afterwards ends without caching or showing its result.
 */
package com.selridex.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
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

public class NewsCommentAdapter extends BaseAdapter
{
	CacheMemmory cache;
	/**
	 * Maps each ImageView to the URL it should display now. Its weak keys do not keep views alive
	 * once the list drops them.
	 */
	Map<ImageView, String> history;
	ImageDownload downloader;
	/**
	 * Placeholder drawable shown while a picture is loading.
	 */
	final int cach=R.drawable.ic_menu_gallery;
	final int err_id=R.drawable.icon;
	public NewsCommentAdapter(Context thsCnt, ArrayList<HashMap<String,String>> objects)
	{
		dataPool=objects;
		this.ctx=thsCnt;
		// The cast requires the context to be an Activity, and LoadImage relies on the same cast
		// to post results back to the UI thread.
		this.mInflater=((Activity) thsCnt).getLayoutInflater();
		cache=new CacheMemmory();
		history=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		downloader=new ImageDownload();
	}
	
	ArrayList<HashMap<String, String>> dataPool;
	LayoutInflater mInflater;
	Context ctx;
	Bitmap bitmap;
	@Override
	public int getCount() {
		
		return dataPool.size();
	}

	@Override
	public Object getItem(int position) {
		return dataPool.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		row=dataPool.get(position);
		if (convertView == null) {
		          holder = new ViewHolder();
		          convertView = mInflater.inflate(R.layout.comment_list_item , null);
		          holder.membername = (TextView) convertView.findViewById(R.id.comment_list_membername);
		          holder.cmttext = (TextView) convertView.findViewById(R.id.comment_list_text);
		          holder.time = (TextView) convertView.findViewById(R.id.comment_list_time);
		          holder.profilepic=(ImageView) convertView.findViewById(R.id.comment_list_profilepic);
		          convertView.setTag(holder);
		        }
		        else {
		          holder = (ViewHolder) convertView.getTag();
		        }
		holder.profilepic.setTag(Integer.valueOf(position));
		// Resetting to the placeholder first stops a recycled view from showing the previous row's
		// picture while the new one loads.
		holder.profilepic.setImageResource(cach);
		
		CharSequence name=row.get("$name").toString();
		String pid=row.get("$pid").toString();
		// A "$pid" of "0" marks a deleted user, so a bold red label replaces the name.
		if(pid.equals("0"))
			holder.membername.setText(Html.fromHtml("<b><font color='RED'>Deleted user</font></b>"));
		else
			holder.membername.setText(name);
		holder.cmttext.setText(row.get("$comment").toString());
		holder.time.setText(row.get("$time").toString());
		String sex=row.get("$sex").toString();
		
		// The sex value is appended as a query, so it becomes part of the cache key; for example,
		// "$profpic" "p.jpg" with "$sex" "2" gives the key "p.jpg?2".
		String url=row.get("$profpic").toString() +"?"+sex;
		
		bitmap=cache.get(url);
		// Recording the URL before any download is queued gives imageViewReused the latest URL for
		// this view to compare against.
		history.put(holder.profilepic, url);
		if(bitmap==null)
		{
			// On a cache miss the picture is fetched in the background. "$sex" must be numeric, or
			// parseInt throws a NumberFormatException here.
			downloader.queue(holder.profilepic, url,Integer.parseInt(sex));
		}
		else
			holder.profilepic.setImageBitmap(bitmap);
		return convertView;
	}
	
	HashMap<String, String> row;
	
	class ViewHolder {
        TextView membername;
        TextView cmttext;
        TextView time;
        ImageView profilepic;
      }
	
	class ImageDownload
	{
		ExecutorService executorService;
		public ImageDownload()
		{
			// At most five pictures are fetched at once, and further tasks wait in the pool's
			// queue.
			executorService=Executors.newFixedThreadPool(5);
			Utils.endIdleThreads(executorService);
		}
		void queue(ImageView imgvw,String url,int sex)
		{
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw, url,sex)));
		}
	}
	
	/**
	 * Set by notifyDataSetInvalidated and read by pool threads, so it is volatile and they see the
	 * write.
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
			// Checked before the blocking fetch to skip work, and again after it to discard a
			// result that arrives after invalidation.
			if(Stopped)
				return;
			final Bitmap _bmp=SetImage.getImageResource(wrapper.url, wrapper.sex, ctx);
			if(Stopped)
				return;
			if(_bmp!=null)
			{
				// The bitmap is cached even if its view has since been reused, so later rows with
				// the same URL find it in the cache.
				cache.put(wrapper.url, _bmp);
			}
			((Activity) ctx).runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// Runs on the UI thread and returns without drawing if loading was stopped,
					// the view now wants another URL, or the fetch gave null, which leaves the
					// placeholder in place.
					if((Stopped|imageViewReused(wrapper))||_bmp==null)
						return;
					wrapper.image.setImageBitmap(_bmp);
				}
			});
		}
	}
	
	boolean imageViewReused(ImageUrlWrapper photoToLoad) 
	{
	        // Returns true when the view has no entry, as after history.clear(), or when its entry
	        // differs. For example, a view recorded for "a?1" and later rebound to "b?2" makes the
	        // task for "a?1" report that it was reused.
	        String tag=history.get(photoToLoad.image);
	        if(tag==null||!tag.equals(photoToLoad.url))
	            return true;
	        return false;
	}
	
	@Override
	public void notifyDataSetInvalidated() 
	{
		// The flag is raised before the maps are cleared, so tasks in flight stop rather than
		// refill the cache.
		Stopped=true;
		history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}
	
	/**
	 * Carries the target view, the cache key and the parsed sex value into one LoadImage task.
	 */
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
