/*
 * Contract for one news feed row: its kind, its bound view and its backing item.
 */
package com.selridex.mydating.newsfeeds.rows;

import android.view.View;

import com.selridex.mydating.Newsfeed;

public interface FeedRow {
	
	int getFeedType();
	View getFeedView(int position, View convertView, ImageDownloader downloadService);	
	Newsfeed getFeedData();
	
}
