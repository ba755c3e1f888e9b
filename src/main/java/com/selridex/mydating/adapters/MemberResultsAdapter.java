/*
 * Fills each list row with a member's name, gender, age, city and country from one string map, and
 * shows a photo either from an in-memory cache or from a download. Downloads run on a five-thread
 * pool and are posted back on the UI thread. _history keeps the latest URL bound to each
 * ImageView, so a late download lands only on a view that still wants it. notifyDataSetInvalidated
 * sets Stopped, after which every queued or running download returns without caching or drawing;
 * nothing in this class sets it back to false.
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

public class MemberResultsAdapter extends BaseAdapter{
	Context cxt;
	ArrayList<HashMap<String,String>> datapool;
	LayoutInflater inflatorService;
	HashMap<String,String> datarow;
	final int cach =R.drawable.ic_menu_gallery;
	final int err_id=R.drawable.icon;
	Bitmap bitmap;
	CacheMemmory cache;
	ImageDownload downloader;
	volatile boolean Stopped;
	/**
	 * Weak keys let an ImageView drop out once nothing else holds it; the value is the URL that
	 * view last asked for.
	 */
	Map<ImageView,String> _history= Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * The context must be an Activity, since LoadImage casts it to post results to the UI thread;
	 * the pool list is kept by reference, not copied.
	 */
	public MemberResultsAdapter (Context _cxt,ArrayList<HashMap<String, String>> pool)
	{
		datapool=pool; 
		cxt=_cxt;
		inflatorService=(LayoutInflater)cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 cache=new CacheMemmory();
		downloader=new ImageDownload();

	}
	@Override
	public int getCount() {
		
		return datapool.size();
	}

	@Override
	public Object getItem(int position) {

		return datapool.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override	 
	public View getView(int position, View convertView, ViewGroup parent) {
		View item=convertView;
		datarow=datapool.get(position);
		Holder holder;
		 if(item==null){
			 holder = new Holder();
				item = inflatorService.inflate(
						R.layout.memberresultslistitem, null);
				holder.profileimage = (ImageView) item.findViewById(R.id.member_item_member_photo);
				holder.membername = (TextView) item.findViewById(R.id.member_results_membername);
				holder.gender = (TextView) item.findViewById(R.id.member_results_gender);
				holder.age = (TextView) item.findViewById(R.id.member_results_maleage);
				holder.place = (TextView) item.findViewById(R.id.member_results_place_city);
				holder.country = (TextView) item.findViewById(R.id.member_results_country);
				item.setTag(holder);
			} else
				holder = (Holder) item.getTag();
		
		
		// The placeholder goes in first so a reused row never keeps the previous member's photo
		// while the new one is fetched.
		holder.profileimage.setImageResource(R.drawable.ic_menu_gallery);
		// "$sexint" must hold a decimal integer: a missing key throws NullPointerException, and
		// text that isn't a number throws NumberFormatException.
		String sexStr=datarow.get("$sexint").toString();
		int sex=Integer.parseInt(sexStr);
		holder.membername.setText(datarow.get("$username").toString());
		holder.gender.setText(datarow.get("$sex").toString());
		holder.age.setText(datarow.get("$dob").toString());
		String city=datarow.get("$lcity").toString();
		// Visibility is set in both branches because a reused row may have been hidden for an
		// earlier member with no city.
		if(city.length()<1)
		{
			holder.place.setVisibility(View.GONE);
		}
		else{
			holder.place.setVisibility(View.VISIBLE);
			holder.place.setText(city);
		}
		holder.country.setText(datarow.get("$lcountry").toString());
		
		// The key joins the picture URL and the raw "$sexint" text, so "p.jpg" and "2" give
		// "p.jpg?2"; the same string is the cache key, the history value and the download address.
		String url=datarow.get("$picurl").toString()+"?"+sexStr;
		// Recording before the cache check makes any still-pending download for this view's
		// earlier URL fail imageViewReused.
		_history.put(holder.profileimage, url);
		bitmap=cache.get(url);
		if(bitmap!=null)holder.profileimage.setImageBitmap(bitmap);else
			downloader.queue(holder.profileimage, url,sex);
		
		return item;
	}
	class Holder {
		ImageView profileimage;
		TextView membername, age, place,gender,country;
	}
	class ImageDownload{
		ExecutorService executorService=Executors.newFixedThreadPool(5);
		public ImageDownload(){
			Utils.endIdleThreads(executorService);
		}
		void queue(ImageView imgvw,String url,int sex){
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw, url,sex)));
		}
	}
	class LoadImage implements Runnable{
		ImageUrlWrapper wrapper;
		public LoadImage(ImageUrlWrapper wrapper) {
			this.wrapper=wrapper;
		}

		@Override
		public void run() {
			// Checked before and after the blocking fetch, so an invalidation during the fetch
			// keeps the result out of the cache and off the screen.
			if(Stopped)return;
			final Bitmap _bmp=SetImage.getImageResource(wrapper.url,wrapper.sex, cxt);
			if(Stopped)return;
			if (_bmp!=null)cache.put(wrapper.url, _bmp);
			((Activity)cxt).runOnUiThread(new Runnable(){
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
		String url;int sex;
		public ImageUrlWrapper(ImageView image,String url, int sex) {
			this.image=image;this.url=url;this.sex=sex;
		}
	}
	/**
	 * Returns true, meaning drop the image, when the view has no entry (as after
	 * notifyDataSetInvalidated clears the map) or its latest URL differs: a view bound to "a?1"
	 * and then "b?2" rejects the finished "a?1" download.
	 */
	boolean imageViewReused(ImageUrlWrapper photoToLoad){
		String tag=_history.get(photoToLoad.image);
		if(tag==null)return true;
		
		 else return !tag.equals(photoToLoad.url);
	}
	@Override
	public void notifyDataSetInvalidated() {
		// The flag is raised before clearing, so tasks that check it from then on skip both
		// cache.put and the view update.
		Stopped=true;
		_history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}
}
