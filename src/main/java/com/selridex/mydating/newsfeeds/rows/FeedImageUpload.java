/*
 * Builds and binds the list row for an "uploaded an image" news item, reusing a recycled row view
 * when one is passed in. getFeedView inflates the layout once, keeps its child views in a
 * ViewHolder stored as the view's tag, then on each call resets the pictures and visibility, tags
 * interactive views with the row position and fills the text from the Newsfeed item. The member's
 * profile picture and the uploaded image are each taken from the ImageDownloader cache or queued
 * for background loading. An item whose image field reads "Deleted Photo" shows a text label in
 * place of the image.
 */
package com.selridex.mydating.newsfeeds.rows;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.MainActivity;
import com.selridex.mydating.Newsfeed;
import com.selridex.mydating.enums.Newsfeedtype;

public class FeedImageUpload implements FeedRow {

	/**
	 * Caches the row's child views, including the deleted-image label, so recycled rows skip the
	 * findViewById lookups.
	 */
	class ViewHolder {			
		TextView member,time,commentcount,likecount,commentbtn,likebtn,title,description,name,delete_img;
		ImageView profilepic,otherimg,likeicon;
	}
	
	final int def = R.drawable.ic_menu_gallery;
	final int err = R.drawable.default_icon;
	final int _like = R.drawable.like;
	final int _unlike = R.drawable.unlike;
		
	Newsfeed data;
	LayoutInflater inflater;
	Context ctx;
	Resources resources;
	final String TAG = "FeedImageUpload";
	
	public FeedImageUpload(LayoutInflater inflater, Newsfeed data) {
		this.inflater = inflater;		
		this.ctx = inflater.getContext();
		this.resources = ctx.getResources();
		this.data = data;
	}
	
	@Override
	public int getFeedType() {
		// The IMAGE_UPLD ordinal marks this row kind, so it changes if the enum's order changes.
		return Newsfeedtype.IMAGE_UPLD.ordinal();
	}

	@Override
	public View getFeedView(int position, View convertView, ImageDownloader imageDownloader) {
		ViewHolder holder;
		// Null means no recycled row, so inflate and cache the children; otherwise reuse the
		// holder kept in the tag.
		if(convertView == null){
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.news_item_imgupload, null);
			
			holder.member = (TextView) convertView.findViewById(R.id.news_item_imgupload_membername);
			holder.time = (TextView) convertView.findViewById(R.id.news_item_imgupload_time);
			holder.commentcount = (TextView) convertView.findViewById(R.id.comment_count);
			holder.likecount = (TextView) convertView.findViewById(R.id.like_count);
			holder.commentbtn = (TextView) convertView.findViewById(R.id.comment_btn);
			holder.likebtn = (TextView) convertView.findViewById(R.id.like_btn);
			holder.profilepic = (ImageView) convertView.findViewById(R.id.news_item_profpic);
			holder.otherimg = (ImageView) convertView.findViewById(R.id.news_item_imgupload_uploadedimg);
			holder.likeicon = (ImageView) convertView.findViewById(R.id.iclike);
			holder.delete_img = (TextView) convertView.findViewById(R.id.deleted_img);
						
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled row keeps the previous item's profile bitmap until this reset.
		holder.profilepic.setImageResource(def);
		
		holder.commentbtn.setTag(position);
		holder.likebtn.setTag(position);
		holder.likecount.setTag(position);
		holder.profilepic.setTag(position);
		holder.otherimg.setTag(position);
		holder.likeicon.setTag(position);
		
		// The deleted branch below hides the image and shows the label, so every bind first
		// restores the normal state; without this a row recycled from a deleted item would keep
		// its image hidden.
		holder.otherimg.setVisibility(View.VISIBLE);
		holder.delete_img.setVisibility(View.GONE);
		holder.member.setText(
				Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> uploaded an image"));
		holder.time.setText(data.getTime());
		holder.commentcount.setText(data.getCommentCount()+"");
		holder.likecount.setText(data.getLikeCount()+"");
		
		// Hidden on the viewer's own items; elsewhere an empty like status reads "Like" and a
		// non-empty one "Unlike".
		if(!data.getMemberId().equals(MainActivity.MY_PROFILE_ID)){
			holder.likebtn.setVisibility(View.VISIBLE);
			
			if(data.getLikeStatus().length()<1)
				holder.likebtn.setText("Like");
			else
				holder.likebtn.setText("Unlike");
		}else{
			holder.likebtn.setVisibility(View.GONE);
		}
		
		// The member's sex after "?" makes the cache and history key differ per sex value, and the
		// same value goes to queue.
		String url = data.getProfilePic()+"?"+data.getMemberSex();
		Bitmap bmp = imageDownloader.getCache().get(url);
		imageDownloader.insertHistory(holder.profilepic, url);
		if(bmp == null){
			imageDownloader.queue(holder.profilepic, url, data.getMemberSex());
		}else{
			holder.profilepic.setImageBitmap(bmp);
		}
		
		// The uploaded image uses the fixed value 9 both as its key suffix and as the sex argument
		// to queue, rather than a member's value.
		url = data.getActionImage()+"?9";
		holder.otherimg.setImageResource(R.drawable.ic_menu_gallery); //default image until the loading of what we want
		// When the image field holds the literal "Deleted Photo", the label replaces the image and
		// no cache lookup, history entry or download happens.
		if(data.getActionImage().equals("Deleted Photo")){
			holder.otherimg.setVisibility(View.GONE);
			holder.delete_img.setVisibility(View.VISIBLE);
		}else{
			// Cache hit sets the bitmap at once; a miss records the URL for this view and queues a
			// load.
			bmp = imageDownloader.getCache().get(url);							
			imageDownloader.insertHistory(holder.otherimg, url);
			if(bmp == null){
				imageDownloader.queue(holder.otherimg, url, 9);
			}else{			
				holder.otherimg.setImageBitmap(bmp);
			}
		}
		
		return convertView;
	}

	@Override
	public Newsfeed getFeedData() {
		return data;
	}

}
