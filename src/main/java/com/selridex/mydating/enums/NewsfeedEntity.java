/*
 * Activity kinds for feed entries. The row classes compare data.getFeedType() with these ordinals,
 * so reordering or inserting a constant changes which branch each entry takes.
 */
package com.selridex.mydating.enums;

public enum NewsfeedEntity 
{
	blog_post_add,
	news_post_add,
	friend_add,
	profile_avatar_change,
	profile_edit,
	profile_join,
	profile_comment,
	post_classifieds_item,
	event_attend,
	event_add,
	group_join,
	photo_upload,
	forum_add_topic,
	media_upload,
	music_upload,
	status_update,
	user_comment,
	group_add;
}
