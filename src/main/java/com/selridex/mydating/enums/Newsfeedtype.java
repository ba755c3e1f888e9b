/*
 * Row layout kinds. Each row class returns one of these ordinals from getFeedType, so declaration
 * order fixes the numbers, from BLOG_POST_ADD 0 to ANONYMOUS 4.
 */
package com.selridex.mydating.enums;

public enum Newsfeedtype 
{
	BLOG_POST_ADD,
	FRIEND_ADD,
	GRP_EVT_FORUM_ADD,
	IMAGE_UPLD,
	ANONYMOUS;
}
