/*
 * Renders feed entries that use the anonymous layout, one Newsfeed per row object. getFeedView
 * inflates the layout or reuses a recycled view via a ViewHolder kept in the view's tag. It then
 * picks the headline by matching the entry's type against NewsfeedEntity ordinals and fills counts
 * and the like button. Finally it shows the profile picture from ImageDownloader's cache or queues
 * a download. getFeedType reports this layout kind as ordinal 4.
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
import com.selridex.mydating.enums.NewsfeedEntity;
import com.selridex.mydating.enums.Newsfeedtype;

public class FeedAnonymous implements FeedRow  {
	
	// create internal resources
	LayoutInflater inflater;
	/**
	 * Taken from the inflater in the constructor and used only to reach Resources.
	 */
	Context ctx;
	Resources resources;
	/**
	 * The single entry this row renders; getFeedView reads all of its text from here on every
	 * bind.
	 */
	Newsfeed data = null;
	
	// Default drawables for pictures and like state
	final int _def = R.drawable.ic_menu_gallery;
	final int _err = R.drawable.default_icon;
	final int _like = R.drawable.like;
    final int _unlike = R.drawable.unlike;
	
	/**
	 * Inflater must be non-null. Its context supplies the Resources whose colors are read on each
	 * bind.
	 */
	public FeedAnonymous(LayoutInflater Inflater, Newsfeed userData){
		this.inflater = Inflater;
		
		// Get container reference of the inflater
		this.ctx = inflater.getContext();
		
		// Get resource reference of the running activity
		this.resources = ctx.getResources();
		
		// Get all the data we are representing
		this.data = userData;
	}
	
	/**
	 * Holds the child views found once per inflated layout, so a recycled view skips the
	 * findViewById lookups.
	 */
	class ViewHolder{
		TextView title, name, time, commentbtn, likebtn, likecount, commentcount, description, member;
		ImageView profilepic, likeicon, otherimg,iccomment;
	}

	@Override
	public int getFeedType() {
		// ANONYMOUS is the fifth constant of Newsfeedtype, so this returns 4.
		return Newsfeedtype.ANONYMOUS.ordinal();
	}
	
	@Override
	public View getFeedView(int position, View vu, ImageDownloader imgDown) {
		
		View feeds_view = vu;
		FeedAnonymous.ViewHolder holder;
		
		// A null view means nothing to recycle. Otherwise the view must have been built by this
		// class, or the cast of its tag fails.
		if (feeds_view == null){
			holder = new FeedAnonymous.ViewHolder();
			// Inflated without a parent; the caller attaches the returned view.
			feeds_view = inflater.inflate(R.layout.news_list_anonymous, null);
			holder.member = (TextView) feeds_view.findViewById(R.id.news_item_anony_membername);
			holder.time = (TextView) feeds_view.findViewById(R.id.news_item_anony_time);
			holder.commentcount = (TextView)feeds_view.findViewById(R.id.comment_count);
	    	holder.likecount = (TextView)feeds_view.findViewById(R.id.like_count);
	    	holder.commentbtn = (TextView)feeds_view.findViewById(R.id.comment_btn);
	    	holder.likebtn = (TextView)feeds_view.findViewById(R.id.like_btn);
	    	holder.likeicon = (ImageView)feeds_view.findViewById(R.id.iclike);
	    	holder.profilepic = (ImageView)feeds_view.findViewById(R.id.news_item_profpic);
	    	holder.description = (TextView)feeds_view.findViewById(R.id.news_item_ev_grp_description1);
	    	holder.iccomment = (ImageView)feeds_view.findViewById(R.id.iccomment);
			feeds_view.setTag(holder);
		}
		else{
			holder = (FeedAnonymous.ViewHolder) feeds_view.getTag();
		}
		// Placeholder first, so a recycled view does not show the previous member's picture while
		// a download is pending.
		holder.profilepic.setImageResource(_def);
		// Set TAGS
		holder.profilepic.setTag(Integer.valueOf(position));
		
		holder.commentbtn.setTag(Integer.valueOf(position));
		holder.likebtn.setTag(Integer.valueOf(position));
		holder.likecount.setTag(Integer.valueOf(position));
		holder.likeicon.setTag(Integer.valueOf(position));
		
		// Recycled views keep whatever state the last row left, so the comment controls are shown
		// first and each branch sets the other visibilities it depends on.
		holder.commentbtn.setVisibility(View.VISIBLE);
		holder.iccomment.setVisibility(View.VISIBLE);
		holder.commentcount.setVisibility(View.VISIBLE);
		// Status updates match ordinal 15 of NewsfeedEntity; each later branch compares the same
		// type value with another constant.
		if(data.getFeedType() == NewsfeedEntity.status_update.ordinal()){
			
			String status = data.getTitle();
			// Titles of 0 or 1 characters become the generic text. Longer ones have every
			// backslash plus the next character replaced by "/", so "I\/O" becomes "I/O". The
			// title must be non-null here.
			if(status.length() > 1){
				status = status.replaceAll("\\\\(.)", "\\/");
			}
			else{
				status = "Updated status";
			}
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> updated status as <b><font color='"+resources.getColor(R.color.fblue)+"'>"+status+"</font></b>"));
			holder.time.setText(data.getTime());
		}
		else if(data.getFeedType() == NewsfeedEntity.news_post_add.ordinal()){
			// Description is hidden for every single-line headline, since a recycled view may have
			// shown one.
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> added a newspost"));
			holder.time.setText(data.getTime());
		}
		
		else if(data.getFeedType() == NewsfeedEntity.profile_avatar_change.ordinal()){
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> changed profile avatar"));
			holder.time.setText(data.getTime());
			
			holder.commentbtn.setVisibility(View.VISIBLE);
			holder.iccomment.setVisibility(View.VISIBLE);
			holder.commentcount.setVisibility(View.VISIBLE);
				
		}
		

		else if(data.getFeedType() == NewsfeedEntity.profile_edit.ordinal()){
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> edited profile"));
			holder.time.setText(data.getTime());
		}
		
		else if(data.getFeedType() == NewsfeedEntity.profile_join.ordinal()){
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> joined our site"));
			holder.time.setText(data.getTime());
			
			holder.commentbtn.setVisibility(View.VISIBLE);
			holder.iccomment.setVisibility(View.VISIBLE);
			holder.commentcount.setVisibility(View.VISIBLE);
		}
		
		else if(data.getFeedType() == NewsfeedEntity.profile_comment.ordinal()){
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> commented on <b>"+data.getFriendName()+"</b>'s profile as <b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getTitle()+"</font></b>"));
			holder.time.setText(data.getTime());
		}

		else if(data.getFeedType() == NewsfeedEntity.post_classifieds_item.ordinal()){
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> posted classified item"));
			holder.time.setText(data.getTime());
		}
		
		else if(data.getFeedType() == NewsfeedEntity.event_attend.ordinal()){
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> attended an event"));
			holder.time.setText(data.getTime());
		}
		
		else if(data.getFeedType() == NewsfeedEntity.media_upload.ordinal()){
			// Only media and music uploads show a description, so they switch it back to visible
			// in case a recycled view had it hidden.
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> uploaded new video file: <b>"+data.getTitle()+"</b>"));
			holder.time.setText(data.getTime());

			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(Html.fromHtml("<font color='"+resources.getColor(R.color.graycolor)+"'>"+data.getDescription()+"</font>"));
		}
		else if(data.getFeedType() == NewsfeedEntity.music_upload.ordinal()){
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> added new music file: <b>"+data.getTitle()+"</b>"));
			holder.time.setText(data.getTime());
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(Html.fromHtml("<font color='"+resources.getColor(R.color.graycolor)+"'>"+data.getDescription()+"</font>"));
		}
		
		else if(data.getFeedType() == NewsfeedEntity.user_comment.ordinal()){
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> made comment"));
			holder.time.setText(data.getTime());
		}
		
		else if(data.getFeedType() == NewsfeedEntity.group_add.ordinal()){
			// Group creations hide the comment controls; the reset before the branches makes them
			// visible again when the view is reused.
			holder.description.setVisibility(View.GONE);
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> created a group"));
			holder.time.setText(data.getTime());
			
			holder.commentbtn.setVisibility(View.GONE);
			holder.iccomment.setVisibility(View.GONE);
			holder.commentcount.setVisibility(View.GONE);
		}
		else{
			// Types without a branch here, such as photo_upload or friend_add, set only the time.
			holder.time.setText(data.getTime());
		}
	
		// Appending "" makes the count text, so setText never treats a numeric count as a resource
		// id.
		holder.commentcount.setText(data.getCommentCount()+"");
		holder.likecount.setText(data.getLikeCount()+"");
		// Only the users who belongs to another id
		if(!data.getMemberId().equals(MainActivity.MY_PROFILE_ID)){
			// The like button appears only on entries by other members. An empty like status shows
			// "Like" and any other value "Unlike". getMemberId must be non-null.
			holder.likebtn.setVisibility(View.VISIBLE);
			if (data.getLikeStatus().length() < 1) holder.likebtn.setText("Like");
			else holder.likebtn.setText("Unlike");
		}
		else{
			holder.likebtn.setVisibility(View.GONE);
		}
		
		// Set this images
		String picurl = data.getProfilePic() + "?" + data.getMemberSex();
		// The cache key is the picture URL plus "?" and the member's sex, so "a.jpg" with sex 1
		// becomes "a.jpg?1". The same picture with a different sex is a separate entry.
		Bitmap img_bitmap = imgDown.getCache().get(picurl);
		// The view is recorded on every bind, even on a cache hit, so a finished download can check
		// the view still wants this URL after recycling.
		imgDown.insertHistory(holder.profilepic, picurl);
		
		// On a miss the download is queued for this view, with the sex passed separately; on a hit
		// the bitmap is shown at once.
		if(img_bitmap == null){
	        imgDown.queue(holder.profilepic, picurl, data.getMemberSex());
		}
		else{
			holder.profilepic.setImageBitmap(img_bitmap);
		}
        // The caller may hand this view back later as vu, which reuses the holder stored above.
        return feeds_view;
	}

	/**
	 * Returns the same Newsfeed passed to the constructor.
	 */
	@Override
	public Newsfeed getFeedData() {
		return data;
	}
	
}
