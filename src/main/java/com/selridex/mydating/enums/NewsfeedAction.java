/*
 * Constants for the comment and like counts, buttons and entries of a feed item.
 */
package com.selridex.mydating.enums;

public enum NewsfeedAction 
{
	COMMENT,COMMENT_COUNT,COMMENT_BUTTON,LIKE,LIKE_COUNT,LIKE_BUTTON;
}
