/*
 * Lists members who gave a like, with a name and profile picture per row. Pictures come from a
 * CacheMemmory or are fetched on a five-thread pool and set on the UI thread; history maps each
 * ImageView to the URL it last asked for, so a download that finishes after its row was reused is
 * dropped. notifyDataSetInvalidated raises _Stopped and empties history and cache, ending pending
 * work.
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
import com.selridex.mydating.Like_details;
import com.selridex.mydating.util.CacheMemmory;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LikeAdapter extends BaseAdapter{

	ArrayList<Like_details.Likes> datapool;
	Context ctx;
	LayoutInflater inflatr;
	Like_details.Likes row;
	CacheMemmory cache;
	Bitmap bitmap;
	Map<ImageView, String> history;
	volatile boolean _Stopped;
	public LikeAdapter(Context ctx,ArrayList<Like_details.Likes> datapool){
		this.datapool=datapool;
		this.ctx=ctx;
		// ctx must be an Activity: it is cast here and again by the workers to post results to the
		// UI thread.
		inflatr=((Activity)ctx).getLayoutInflater();
		cache=new CacheMemmory();
		history=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		downloader=new ImageDownload();
	}
	public int getCount() {
		return datapool.size();
	}

	public Object getItem(int position) {
		return datapool.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	final int cach=R.drawable.ic_menu_gallery ,err_id=R.drawable.icon;
	public View getView(int position, View convertView, ViewGroup parent) {
		row=datapool.get(position);
		ViewHolder holder;
		View view=convertView;
		// First use inflates the layout and stores its views in a holder; recycled rows reuse that
		// holder.
		if(view==null){
			holder=new ViewHolder();
			view=inflatr.inflate(R.layout.like_item, null);
			holder.membername=(TextView)view.findViewById(R.id.like_list_membername);
			holder.profilepic=(ImageView)view.findViewById(R.id.like_list_profilepic);
			view.setTag(holder);
		}else{
			holder=(ViewHolder)view.getTag();
		}
		holder.profilepic.setTag(position);
		holder.membername.setText(row.getUsername());
		// Picture URL plus a question mark and sex, so p.jpg with sex 2 gives p.jpg?2; this string
		// keys both the cache and history.
		String url=row.getProfilePic()+"?"+row.getSex();
		bitmap=cache.get(url);
		// Recorded before queuing so the reuse check always sees this row's latest URL.
		history.put(holder.profilepic, url);
		if(bitmap==null){
			downloader.queue(holder.profilepic, url, row.getSex());
		}else{
			
			holder.profilepic.setImageBitmap(bitmap);
		}
		return view;
	}
	class ViewHolder{
		TextView membername;
		ImageView profilepic;
	}
	class ImageUrlWrapper{
		String url;
		ImageView image;
		int sex;
		public ImageUrlWrapper(ImageView image,String url,int sex){
			this.image=image;
			this.url=url;
			this.sex=sex;
		}
	}
		boolean imageViewReused(ImageUrlWrapper photoToLoad){
		    String tag=history.get(photoToLoad.image);
		    // A view now mapped to b.jpg?1 while this job fetched a.jpg?1 counts as reused, as
		    // does one whose entry was cleared.
		    if(tag==null || !tag.equals(photoToLoad.url))
		        return true;
		    return false;
		}

	class ImageDownload{
		ExecutorService executorService;
		public ImageDownload(){
			executorService=Executors.newFixedThreadPool(5);
			Utils.endIdleThreads(executorService);
		}
		void queue(ImageView imgvw,String url,int sex){
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw, url, sex)));
		}
	}
	class LoadImage implements Runnable{
		ImageUrlWrapper wrapper;
		public LoadImage(ImageUrlWrapper wrapper){
			this.wrapper=wrapper;
		}
		
		public void run() {
			if(_Stopped)
				return;
			Bitmap _bmp=SetImage.getImageResource(wrapper.url, wrapper.sex, ctx);
			if(_Stopped)
				return;
			if(_bmp!=null){
				// Cached even if the view has moved on, so a later getView for this URL skips the
				// download.
				cache.put(wrapper.url, _bmp);
			}
			((Activity)ctx).runOnUiThread(new Runnable() {
				
				public void run() {
					if(_Stopped| imageViewReused(wrapper))
					    return;
					if(_bmp!=null){
						
						wrapper.image.setImageBitmap(_bmp);
						
					}
					
					
				}
			});
		}
		
	}
	ImageDownload downloader;
	@Override
	public void notifyDataSetInvalidated() {
		// Nothing in this class clears _Stopped again, so every job after this returns early.
		_Stopped=true;
		this.history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}
}
