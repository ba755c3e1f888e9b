/*
 * Sends like and unlike requests for a feed entry through ConnectToNetwork.getData and returns its
 * string result. Each query carries the entry id, MainActivity's profile id and its session key.
 */
package com.selridex.mydating.newsfeed.actions;

import com.selridex.mydating.MainActivity;
import com.selridex.mydating.util.ConnectToNetwork;

public class Interest {

	public static String makeLike(String eid){
		// Rejects null, empty and the literal text "null"; for any of these no request is made and
		// "" is returned.
		boolean valid = eid != null &&
		!eid.equals("") &&
		!eid.equals("null") &&
		eid.length() > 0;
		return !valid ? "" :
			ConnectToNetwork.getData("News_Like/?eid="+
		eid + 
		"&pid="+ 
		MainActivity.MY_PROFILE_ID +
		"&skey="+ 
		MainActivity.SESSION_KEY
		, true);
	}
	
	/**
	 * Same check and query as makeLike, sent to News_UnLike.
	 */
	public static String unLike(String eid){
		boolean valid = eid != null &&
		!eid.equals("") &&
		!eid.equals("null") &&
		eid.length() > 0;
		return !valid ? "" :
			ConnectToNetwork.getData("News_UnLike/?eid="+
		eid + 
		"&pid="+ 
		MainActivity.MY_PROFILE_ID +
		"&skey="+ 
		MainActivity.SESSION_KEY
		, true);
	}
}
