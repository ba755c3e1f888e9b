/*
 * Builds one newsfeed entry from a JSON object and holds its values for display. The constructor
 * fills the entity-type table first, and processJSON then reads each key in a fixed order, passing
 * text through stringNullFilter and putting defaults in place of empty numeric fields. An
 * exception stops parsing at the key that fails, so every field after it keeps its initial value:
 * null for strings and 0 for counts and sexes. The two Spannable fields are filled only through
 * their setters, and addLike, removeLike and addComment change the counts in place.
 */
package com.selridex.mydating;

import android.text.Spannable;

import com.selridex.mydating.enums.NewsfeedEntity;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.TimeUpdate;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class Newsfeed {

	private String nFeedID,nMemberid,nMembername,nbTitle,nbDescription,nTime,
	nLikeStatus,nFriendName,nFriendid,nFriendPic,nActionImage,nProfilePic,ndata;
	private Spannable nStatusFeed,nHead;
	/**
	 * Counts and sexes start at 0 and keep that value when parsing stops before them.
	 */
	private int nFeedType,nLikeCount=0,nCommentCount=0,nmembersex=0,nFriendSex=0;
	/**
	 * Maps each lowercase entity-type name to a NewsfeedEntity ordinal; initializeTranscript
	 * builds it for each instance before parsing.
	 */
	Hashtable<String, Integer>pool;
	
	final String TAG="Newsfeed model";

	/**
	 * Instantiates a new newsfeed.
	 */
	public Newsfeed(JSONObject o)
	{
		// The table has to exist before processJSON, because its first step looks up the entity
		// type in it.
		initializeTranscript();

		try{
			processJSON(o);
		}
		catch(Exception e)
		{
			// fields that could not be parsed keep their defaults
		}
	}
	
	/**
	 * Process the JSON object and fill the entity members
	 */
	void processJSON(JSONObject o) throws JSONException, Exception
	{
		// entityType is lowercased to match the table's keys, so "Status_Update" finds
		// "status_update". A name not in the table returns null, and unboxing that null to int
		// throws, which leaves every field at its default.
		this.setFeedType(pool.get(o.getString("entityType").toLowerCase()));
		this.setFeedID(StringUtility.stringNullFilter(o.getString("id")));
		this.setMemberId(StringUtility.stringNullFilter(o.getString("userId")));
		this.setMemberName(StringUtility.stringNullFilter(o.getString("username")));
		this.setTitle(StringUtility.stringNullFilter(o.getString("Title")));
		this.setDescription(StringUtility.stringNullFilter(o.getString("Description")));
		this.setFriendName(StringUtility.stringNullFilter(o.getString("FriendName")));
		this.setFriendId(StringUtility.stringNullFilter(o.getString("FriendID")));
		this.setFriendPic(StringUtility.stringNullFilter(o.getString("Friend_Pic")));
		String jfrsex=StringUtility.stringNullFilter(o.getString("FriendSex"));
		// An empty FriendSex becomes "1" before parsing; a non-numeric value throws
		// NumberFormatException and stops parsing here.
		if(jfrsex.length()<1) jfrsex="1";
		this.setFriendSex(jfrsex);
		this.setActionImage(StringUtility.stringNullFilter(o.getString("ActionImage")));
		String jtime=StringUtility.stringNullFilter(o.getString("Time"));
		jtime=TimeUpdate.timeset(jtime);
		this.setTime(jtime);
		String jsex=StringUtility.stringNullFilter(o.getString("sex"));
		if(jsex.length()<1) jsex="1";
		this.setMemberSex(jsex);
		this.setProfilePic(StringUtility.stringNullFilter(o.getString("Profile_Pic")));
		String jcom=StringUtility.stringNullFilter(o.getString("Comment"));
		
		// Empty counts become "0" so that Integer.parseInt gets a number; e.g. "" gives a comment
		// count of 0.
		if(jcom.length()<1) jcom="0";
		this.setCommentCount(jcom);
		String jLike=StringUtility.stringNullFilter(o.getString("likecount"));
		if(jLike.length()<1) jLike="0";
		this.setLikeCount(jLike);
		this.setLikeStatus(StringUtility.stringNullFilter(o.getString("LikeStatusID")));
		this.setData(StringUtility.stringNullFilter(o.getString("data")));
	}
	
	/**
	 * Maps each entity type name to its NewsfeedEntity ordinal.
	 */
	void initializeTranscript()
	{
		// The capacity of 18 matches the 18 entries put below.
		pool = new Hashtable<String, Integer>(18);

		pool.put("blog_post_add", NewsfeedEntity.blog_post_add.ordinal());
		pool.put("news_post_add", NewsfeedEntity.news_post_add.ordinal());
		pool.put("friend_add", NewsfeedEntity.friend_add.ordinal());
		pool.put("profile_avatar_change", NewsfeedEntity.profile_avatar_change.ordinal());
		pool.put("profile_edit", NewsfeedEntity.profile_edit.ordinal());
		pool.put("profile_join",
				NewsfeedEntity.profile_join.ordinal());
		pool.put("profile_comment", NewsfeedEntity.profile_comment.ordinal());
		pool.put("post_classifieds_item", NewsfeedEntity.post_classifieds_item.ordinal());
		pool.put("event_attend", NewsfeedEntity.event_attend.ordinal());
		pool.put("event_add", NewsfeedEntity.event_add.ordinal());
		pool.put("group_join", NewsfeedEntity.group_join.ordinal());
		pool.put("photo_upload", NewsfeedEntity.photo_upload.ordinal());
		pool.put("forum_add_topic", NewsfeedEntity.forum_add_topic.ordinal());
		pool.put("media_upload", NewsfeedEntity.media_upload.ordinal());
		pool.put("music_upload", NewsfeedEntity.music_upload.ordinal());
		pool.put("status_update", NewsfeedEntity.status_update.ordinal());
		pool.put("user_comment", NewsfeedEntity.user_comment.ordinal());
		pool.put("group_add", NewsfeedEntity.group_add.ordinal());
	}
	public void setFeedType(int feed)
	{
		this.nFeedType=feed;
	}
	public void setFeedID(String feed)
	{
		this.nFeedID=feed;
	}
	public void setMemberId(String feed)
	{
		this.nMemberid=feed;
	}
	public void setMemberName(String feed)
	{
		this.nMembername=feed;
	}
	public void setTitle(String feed)
	{
		this.nbTitle=feed;
	}
	public void setDescription(String feed)
	{
		this.nbDescription=feed;
	}
	/**
	 * An empty string keeps the previous value, 0 by default; processJSON already replaces empty
	 * input with "1".
	 */
	public void setMemberSex(String feed)
	{
		if(feed.length()>0)
			this.nmembersex=Integer.parseInt(feed);
	}
	public void setTime(String feed)
	{
		this.nTime=feed;
	}
	/**
	 * Unlike the sex setters, this has no empty check: Integer.parseInt throws on "" as it does on
	 * any non-numeric text.
	 */
	public void setLikeCount(String feed)
	{
		this.nLikeCount=Integer.parseInt(feed);
	}
	public void setCommentCount(String feed)
	{
		this.nCommentCount=Integer.parseInt(feed);
	}
	
	public void setHeadFeed(Spannable txtfeed)
	{
		this.nHead=txtfeed;
	}
	public void setLikeStatus(String feed)
	{
		this.nLikeStatus=feed;
	}
	public void setFriendSex(String feed)
	{
		if(feed.length()>0)
			this.nFriendSex=Integer.parseInt(feed);
	}
	public void setFriendName(String feed)
	{
		this.nFriendName=feed;
	}
	public void setFriendPic(String feed)
	{
		this.nFriendPic=feed;
	}
	public void setFriendId(String feed)
	{
		this.nFriendid=feed;
	}
	public void setActionImage(String feed)
	{
		this.nActionImage=feed;
	}
	public void setProfilePic(String feed)
	{
		this.nProfilePic=feed;
	}
	public void setStatusFeed(Spannable StatusFeed)
	{
		this.nStatusFeed=StatusFeed;
	}
	public void setData(String feed)
	{
		this.ndata=feed;
	}
	public int getFeedType()
	{
		return nFeedType;
	}
	public String getFeedID()
	{
		return nFeedID;
	}
	public String getMemberId()
	{
		return nMemberid;
	}
	public String getMemberName()
	{
		return nMembername;
	}
	public String getTitle()
	{
		return nbTitle;
	}
	public String getDescription()
	{
		return nbDescription;
	}
	public int getMemberSex()
	{
		return nmembersex;
	}
	public String getTime()
	{
		return nTime;
	}
	public Spannable getHeadFeed()
	{
		return nHead;
	}
	public int getCommentCount()
	{
		return nCommentCount;
	}
	public int getLikeCount()
	{
		return nLikeCount;
	}
	public String getActionImage()
	{
		return nActionImage;
	}
	public String getFriendId()
	{
		return nFriendid;
	}
	public String getFriendPic()
	{
		return nFriendPic;
	}
	public String getFriendName()
	{
		return nFriendName;
	}
	public int getFriendSex()
	{
		return nFriendSex;
	}
	public String getLikeStatus()
	{
		return nLikeStatus;
	}
	public String getProfilePic()
	{
		return nProfilePic;
	}
	public Spannable getStatusFeed()
	{
		return nStatusFeed;
	}
	public String getData()
	{
		return ndata;
	}
	
	/**
	 * Raises the count by one and stores a non-empty like status, the text of a random number,
	 * whereas removeLike lowers the count by one and stores an empty status.
	 */
	public void addLike()
	{
		this.nLikeCount++;
		this.setLikeStatus(String.valueOf(Math.random()));
	}
	public void removeLike()
	{
		this.nLikeCount--;
		this.setLikeStatus("");
	}
	public void addComment()
	{
		this.nCommentCount++;
	}
}
