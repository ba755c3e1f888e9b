/*
 * Keeps one process-wide CommentStats listener; posted forwards a post id to whichever listener
 * was registered last.
 */
package com.selridex.mydating.newsfeed.actions;

public class Comment {
	/**
	 * Static and shared by every instance; each addCommentListener call replaces the previous
	 * listener.
	 */
	static CommentStats _listener = null;
	public static void addCommentListener(CommentStats cs){
		_listener = cs;
	}
	public CommentStats getListener(){
		return _listener;
	}
	
	/**
	 * A listener must be registered first, since _listener is dereferenced without a null check.
	 */
	public static void posted(int id){
		_listener.madePost(id);
	}
	
	public static interface CommentStats{
		public void madePost(int id);
	}
	
}
