/*
 * Renders event, group-join and forum feed entries in one shared layout, one Newsfeed per row
 * object. getFeedView recycles views via a tagged ViewHolder and chooses headline, description and
 * comment controls by the entry's NewsfeedEntity ordinal. It then fills counts, the like button
 * and the profile picture through ImageDownloader. getFeedType reports ordinal 2.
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

public class FeedEvents implements FeedRow  {
	
	// create internal resources
	LayoutInflater inflater;
	Context ctx;
	Resources resources;
	Newsfeed data = null;
	
	// Default drawables for pictures and like state
	final int _def = R.drawable.ic_menu_gallery;
	final int _err = R.drawable.default_icon;
	final int _like = R.drawable.like;
    final int _unlike = R.drawable.unlike;
	
	public FeedEvents(LayoutInflater Inflater, Newsfeed userData){
		this.inflater = Inflater;
		
		// Get container reference of the inflater
		this.ctx = inflater.getContext();
		
		// Get resource reference of the running activity
		this.resources = ctx.getResources();
		
		// Get all the data we are representing
		this.data = userData;
	}
	
	/**
	 * Caches the child views of one inflated layout, so recycled rows skip the lookups.
	 */
	class ViewHolder{
		TextView title, name, time, commentbtn, likebtn, likecount, commentcount, description, member;
		ImageView profilepic, likeicon, otherimg,iccomment;
	}

	@Override
	public int getFeedType() {
		return Newsfeedtype.GRP_EVT_FORUM_ADD.ordinal();
	}
	
	@Override
	public View getFeedView(int position, View vu, ImageDownloader imgDown) {
		
		View feeds_view = vu;
		ViewHolder holder;
		
		// A non-null view must have been built by this class, since its tag is cast to this
		// ViewHolder.
		if (feeds_view == null){
			holder = new ViewHolder();
			feeds_view = inflater.inflate(R.layout.news_list_eventgroup, null);
			holder.member = (TextView) feeds_view.findViewById(R.id.news_item_eg_membername);
			holder.title = (TextView) feeds_view.findViewById(R.id.news_item_ev_grp_name);
			holder.description = (TextView) feeds_view.findViewById(R.id.news_item_ev_grp_description);
			holder.time = (TextView) feeds_view.findViewById(R.id.news_eg_time);
			holder.commentcount = (TextView)feeds_view.findViewById(R.id.comment_count);
	    	holder.likecount = (TextView)feeds_view.findViewById(R.id.like_count);
	    	holder.commentbtn = (TextView)feeds_view.findViewById(R.id.comment_btn);
	    	holder.likebtn = (TextView)feeds_view.findViewById(R.id.like_btn);
	    	holder.profilepic = (ImageView)feeds_view.findViewById(R.id.news_item_profpic);
	    	holder.likeicon = (ImageView)feeds_view.findViewById(R.id.iclike);
	    	holder.iccomment = (ImageView)feeds_view.findViewById(R.id.iccomment);
			feeds_view.setTag(holder);
		}
		else{
			holder = (ViewHolder) feeds_view.getTag();
		}
		// Placeholder first so a recycled view does not show another member's picture meanwhile.
		holder.profilepic.setImageResource(_def);
		// Set TAGS
		holder.commentbtn.setTag(Integer.valueOf(position));
		holder.likebtn.setTag(Integer.valueOf(position));
		holder.likecount.setTag(Integer.valueOf(position));
		holder.profilepic.setTag(Integer.valueOf(position));
		holder.likeicon.setTag(Integer.valueOf(position));
		
		// Comment controls are set in every branch because recycled views keep the last row's
		// visibility.
		if(data.getFeedType() == NewsfeedEntity.event_add.ordinal()){
			// Event additions, ordinal 9, keep comments available.
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+
					"'>"+data.getMemberName()+"</font></b> added an event"));
			
			holder.commentcount.setVisibility(View.VISIBLE);
			holder.commentbtn.setVisibility(View.VISIBLE);
			holder.iccomment.setVisibility(View.VISIBLE);
		}
		else if(data.getFeedType() == NewsfeedEntity.group_join.ordinal()){
			// Group joins, ordinal 10, hide all comment controls.
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+
					"'>"+data.getMemberName()+"</font></b> just joined group"));
			
			holder.commentcount.setVisibility(View.GONE);
			holder.commentbtn.setVisibility(View.GONE);
			holder.iccomment.setVisibility(View.GONE);
		}
		else{
			// Every other type, such as forum_add_topic (ordinal 12), is worded as a forum
			// addition.
			holder.member.setText(Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+
					"'>"+data.getMemberName()+"</font></b> added a forum"));
			
			holder.commentcount.setVisibility(View.VISIBLE);
			holder.commentbtn.setVisibility(View.VISIBLE);
			holder.iccomment.setVisibility(View.VISIBLE);
		}
		// The title is set as plain text here, unlike the headline and description, which are
		// parsed as HTML.
		holder.title.setText(data.getTitle());
		
		// Group joins show no description; theirs is cleared, as a recycled view may still hold
		// the previous row's.
		if(data.getFeedType() != NewsfeedEntity.group_join.ordinal()){
			holder.description.setText(Html.fromHtml("<font color='"+resources.getColor(R.color.graycolor)+"'>"+data.getDescription()+"</font>"));
		}
		else holder.description.setText("");
		
		holder.time.setText(data.getTime());
		// Appending "" makes each count text, so a numeric count is never read as a resource id.
		holder.commentcount.setText(data.getCommentCount()+"");
		holder.likecount.setText(data.getLikeCount()+"");
		
		// Only the users who belongs to another id
		if(!data.getMemberId().equals(MainActivity.MY_PROFILE_ID)){
			// Hidden on the user's own entries; an empty like status shows "Like", any other
			// "Unlike".
			holder.likebtn.setVisibility(View.VISIBLE);
			if (data.getLikeStatus().length() < 1) holder.likebtn.setText("Like");
			else holder.likebtn.setText("Unlike");
		}
		else{
			holder.likebtn.setVisibility(View.GONE);
		}
		
		// Set this images
		String picurl = data.getProfilePic() + "?" + data.getMemberSex();
		// Picture URL and sex form the cache key, e.g. "a.jpg" and 1 give "a.jpg?1".
		Bitmap img_bitmap = imgDown.getCache().get(picurl);
		// Records which key this view wants before any download is queued, so a late result can be
		// matched to the current row.
		imgDown.insertHistory(holder.profilepic, picurl);
		
		// On a miss the download is queued; on a hit the cached bitmap is set at once.
		if(img_bitmap == null){
	        imgDown.queue(holder.profilepic, picurl, data.getMemberSex());
		}
		else{
			holder.profilepic.setImageBitmap(img_bitmap);
		}
        return feeds_view;
	}

	/**
	 * Returns the Newsfeed given to the constructor, the same object every bind reads.
	 */
	@Override
	public Newsfeed getFeedData() {
		return data;
	}
	
}
