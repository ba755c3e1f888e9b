/*
 * Renders mailbox rows from maps keyed by $-prefixed field names: sender label, subject, message
 * text with kiss and wink codes shown as colored labels, time, a gray background by read state, a
 * new-mail marker and a profile picture. Pictures come from a CacheMemmory or a five-thread
 * download pool, and a synchronized weak map from each ImageView to its latest URL lets a late
 * download for a recycled row be dropped. Invalidating the data stops pending loads and clears
 * both cache and map.
 */
package com.selridex.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.MainActivity;
import com.selridex.mydating.util.CacheMemmory;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MailboxAdapter extends BaseAdapter {

	
	/**
	 * Overwritten on every getView with the map for the position being drawn.
	 */
	HashMap<String, String> row;
	ArrayList<HashMap<String, String>> _datapool;
	LayoutInflater inflater;
	CacheMemmory cache;
	Spanned DELETED;
	Bitmap bimap;
	Map<ImageView, String> history;

	Context ctx;

	public MailboxAdapter(Context _ctx,
			ArrayList<HashMap<String, String>> dataPool) {
		ctx=_ctx;
		this._datapool = dataPool;
		inflater = ((Activity) _ctx).getLayoutInflater();
		cache = new CacheMemmory();
		DELETED=Html.fromHtml("<b><font=RED>Deleted user<font></b>");
		downloader=new ImageDownload();
		history=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	}

	public int getCount() {
		return _datapool.size();
	}

	public Object getItem(int position) {
		return _datapool.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	final int cach=R.drawable.ic_menu_gallery ,err_id=R.drawable.icon;
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		// Every field read below with toString must be present in the map; a missing key throws
		// NullPointerException.
		row = _datapool.get(position);
		Holder holder;
		if (item == null) {
			holder=new Holder();
			item = inflater.inflate(R.layout.mailbox_list_item, null);
			holder.row=item;
			holder.profilepic = ((ImageView) item
					.findViewById(R.id.mail_list_item_member_photo));
			holder.membername = ((TextView) item
					.findViewById(R.id.mail_list_item_member_name));
			holder.subject = ((TextView) item
					.findViewById(R.id.mail_list_item_subject));
			holder.text = ((TextView) item
					.findViewById(R.id.mail_list_item_text));
			holder.time = ((TextView) item
					.findViewById(R.id.mail_list_item_time));
			holder.newmail = ((ImageView) item.findViewById(R.id.newmailnotif));
			item.setTag(holder);
		} 
		else{
			holder=(Holder)item.getTag();
		}
		// Resets to the placeholder first so a recycled row never shows the previous sender's
		// photo while its own loads.
		holder.profilepic.setImageResource(cach);
		String sid=row.get("$sender_id").toString(), isReadable=row.get("$readable").toString();
		// Sender id 0 marks a non-member: readable no means a system message, readable yes a
		// deleted user.
		if (sid.equals("0") && isReadable.equals("no")) {
			holder.membername.setText("System Message");
		} 
		else if (sid.equals("0") && isReadable.equals("yes")) {
			holder.membername.setText(DELETED);
		} 
		else {
			holder.membername.setText(StringUtility.stringNullFilter(row.get("$username").toString()));
		}
		holder.subject.setText(row.get("$subject").toString());
		String text=row.get("$text").toString();
		String frm=row.get("$from").toString();
		// A kiss from the inbox reads Kissed you; in other folders it reads Kissed followed by the
		// subject. The kiss code is tested before the wink code, so it wins when both appear.
		if (text.contains("[smiles]58[/smiles]")) {
			String txt="Kissed you";
			if(frm.equals("inbox"))
				txt="Kissed you";
			else 
				txt="Kissed "+row.get("$subject");
			holder.text.setText(Html.fromHtml("<b><font color='RED'>" + txt+ "</font></b>"));
		} else if (text.contains("[wink]4[/wink]")) {
			holder.text.setText(Html.fromHtml("<b><font color='BLUE'>Winked you"
					+ "</font></b>"));
		} else {
			holder.text.setText(text);
		}
		holder.time.setText(row.get("$time").toString());
		String sex=row.get("$sex").toString();
		// An empty sex becomes 0 so the URL and the parseInt below get a number; any other
		// non-numeric value makes parseInt throw.
		if(sex.length()<1)
			sex="0";
		String url=row.get("$profilepic").toString()+"?"+sex;
		// Cleared first because a recycled row may still carry the gray from its last use.
		holder.row.setBackgroundColor(Color.TRANSPARENT);
		String bm = row.get("$bmread").toString(), recep = row.get("$LR");

		// Gray background when bmread is 0, or when it is 1 or 2 and the current user is the recipient
		if (bm.equals("0")) {
			item.setBackgroundColor(ctx.getResources().getColor(R.color.lightgraycolor));
		} 
		else {
			// For example bmread 2 with $LR equal to the signed-in profile id turns gray, while
			// bmread 1 for another recipient stays transparent; $LR is only dereferenced when
			// bmread is not 0.
			if ((bm.equals("1") || bm.equals("2"))& recep.equals(MainActivity.MY_PROFILE_ID))
				item.setBackgroundColor(ctx.getResources().getColor(R.color.lightgraycolor));

			else
				holder.row.setBackgroundColor(Color.TRANSPARENT);
		}
		// Hidden by default so a recycled row does not keep the marker; shown only when $cnew is
		// 1.
		holder.newmail.setVisibility(View.GONE);
		if(row.get("$cnew").equals("1")){
			holder.newmail.setVisibility(View.VISIBLE);
		}
		if(sid.equals("0") && isReadable.equals("no")){
			// System messages use the app icon decoded on the UI thread, with no download or
			// cache.
			holder.profilepic.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon));
		}
		else{
			bimap=cache.get(url);
			history.put(holder.profilepic, url);
			if(bimap==null){
				downloader.queue(holder.profilepic, url, Integer.parseInt(sex));
			}else{
				
				holder.profilepic.setImageBitmap(bimap);
			}
		}
		return item;
	}
	class Holder{
		public ImageView profilepic, newmail;
		public TextView membername, subject, time, text;
		View row;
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
			/**
			 * True when the view's latest URL differs from this job's or was cleared, meaning the
			 * row now shows another message.
			 */
			boolean imageViewReused(ImageUrlWrapper photoToLoad){
			    String tag=history.get(photoToLoad.image);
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
					// Cached even when the view has moved on, so the next getView for this URL
					// needs no download.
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
		/**
		 * Set only in notifyDataSetInvalidated and never cleared here, so afterwards every queued
		 * or new job returns early.
		 */
		volatile boolean _Stopped;
		@Override
		public void notifyDataSetInvalidated() {
			_Stopped=true;
			this.history.clear();
			cache.clear();
			super.notifyDataSetInvalidated();
		}
}
