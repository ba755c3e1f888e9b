/*
 * Builds and binds the list row for a "member is now friend with" news item, reusing a recycled
 * row view when one is passed in. getFeedView inflates the layout once, keeps its child views in a
 * ViewHolder stored as the view's tag, then on every call resets both pictures to a placeholder,
 * tags the interactive views with the row position and fills the text from the Newsfeed item. Both
 * pictures are looked up in the shared ImageDownloader cache and queued for background loading on
 * a miss. The downloader's history map later decides whether a finished load still belongs to the
 * view.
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

public class FeedFriendAdd implements FeedRow {

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups; one holder
	 * lives in each inflated view's tag.
	 */
	class ViewHolder {		
		TextView member,name,time,commentcount,likecount,commentbtn,likebtn;
		ImageView profilepic, otherimg,likeicon;
	}
	
	final int _def = R.drawable.ic_menu_gallery;
	final int _err = R.drawable.default_icon;
	final int _like = R.drawable.like;
	final int _unlike = R.drawable.unlike;
	
	Newsfeed data;
	LayoutInflater inflater;
	Context ctx;
	Resources resources;
	
	public FeedFriendAdd(LayoutInflater inflater, Newsfeed data) {
		this.inflater = inflater;		
		this.ctx = inflater.getContext();
		this.resources = ctx.getResources();
		this.data = data;
	}
	
	@Override
	public int getFeedType() {		
		// The enum ordinal identifies this row kind, so the value depends on the declaration order
		// of Newsfeedtype.
		return Newsfeedtype.FRIEND_ADD.ordinal();
	}

	@Override
	public View getFeedView(int position, View convertView, ImageDownloader imageDownloader) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// children cached; otherwise the holder saved in the tag is reused.
		if(convertView == null){
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.news_item_friendadd, null);
			
			holder.member = (TextView) convertView.findViewById(R.id.news_item_membername);
			holder.name = (TextView) convertView.findViewById(R.id.news_item_friendadd_friendname);
			holder.time = (TextView) convertView.findViewById(R.id.news_item_friendadd_time);
			holder.commentcount = (TextView) convertView.findViewById(R.id.comment_count);
			holder.likecount = (TextView) convertView.findViewById(R.id.like_count);
			holder.commentbtn = (TextView) convertView.findViewById(R.id.comment_btn);
			holder.likebtn = (TextView) convertView.findViewById(R.id.like_btn);
			holder.profilepic = (ImageView) convertView.findViewById(R.id.news_item_profpic);
			holder.otherimg = (ImageView) convertView.findViewById(R.id.news_item_friendadd_friendpic);
			holder.likeicon = (ImageView) convertView.findViewById(R.id.iclike);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled view still shows the bitmaps of the item it last displayed, so both pictures
		// are reset to the gallery placeholder before any cached or loaded bitmap replaces them.
		holder.profilepic.setImageResource(_def);
		
		// Storing the row position on the buttons and images lets code handling those views read
		// back which item they belong to.
		holder.commentbtn.setTag(position);
		holder.likebtn.setTag(position);
		holder.likecount.setTag(position);
		holder.otherimg.setImageResource(_def);
		holder.profilepic.setTag(position);
		holder.otherimg.setTag(position);
		holder.likeicon.setTag(position);
		
		// Only the member name is bold and coloured with the fblue resource value; the rest of the
		// sentence is plain text.
		holder.member.setText(
				Html.fromHtml("<b><font color='"+resources.getColor(R.color.fblue)+"'>"+data.getMemberName()+"</font></b> is now friend with"));
		holder.name.setText(data.getFriendName());
		holder.time.setText(data.getTime());
		holder.commentcount.setText(data.getCommentCount()+"");
		holder.likecount.setText(data.getLikeCount()+"");
		
		// The like button is hidden on the viewer's own items; on others an empty like status
		// shows "Like" and any non-empty status shows "Unlike".
		if(!data.getMemberId().equals(MainActivity.MY_PROFILE_ID)){
			holder.likebtn.setVisibility(View.VISIBLE);
			
			if(data.getLikeStatus().length()<1)
				holder.likebtn.setText("Like");
			else
				holder.likebtn.setText("Unlike");
		}else{
			holder.likebtn.setVisibility(View.GONE);
		}
		
		// Appending the sex value after "?" gives each picture and sex pair its own cache and
		// history key, for example "pic.jpg?1" and "pic.jpg?2"; the same value is passed to queue
		// for the load.
		String url = data.getProfilePic()+"?"+data.getMemberSex();
		Bitmap bmp = imageDownloader.getCache().get(url);
		// History is recorded on every bind, even on a cache hit, so the downloader can tell, when
		// a load finishes, whether this view still wants that URL.
		imageDownloader.insertHistory(holder.profilepic, url);
		if(bmp == null){
			imageDownloader.queue(holder.profilepic, url, data.getMemberSex());
		}else{
			holder.profilepic.setImageBitmap(bmp);
		}
		
		// The friend's picture follows the same lookup, keyed and loaded with the friend's sex
		// instead of the member's.
		url = data.getFriendPic()+"?"+data.getFriendSex();
		bmp = imageDownloader.getCache().get(url);
		imageDownloader.insertHistory(holder.otherimg, url);
		if(bmp == null){
			imageDownloader.queue(holder.otherimg, url, data.getFriendSex());
		}else{
			holder.otherimg.setImageBitmap(bmp);
		}
		return convertView;
	}

	@Override
	public Newsfeed getFeedData() {
		return data;
	}

}
