/*
 * Adapts a list of FeedRow items for the news feed, letting each row build or recycle its own view
 * and sharing one ImageDownloader backed by a CacheMemmory built from the given context.
 * Invalidating the data first calls cleanup on that downloader.
 */
package com.selridex.mydating.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selridex.mydating.enums.NewsfeedEntity;
import com.selridex.mydating.newsfeeds.rows.FeedRow;
import com.selridex.mydating.newsfeeds.rows.ImageDownloader;
import com.selridex.mydating.util.CacheMemmory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FeedAdapter extends BaseAdapter {
ArrayList<FeedRow> datapool;
CacheMemmory _cache;
Map<ImageView, String>_history;
	public FeedAdapter(ArrayList<FeedRow> datapool,Context _ctx) {
		this.datapool = datapool;
		_cache=new CacheMemmory();
		_cache.setContext(_ctx);
		_history=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
		downloader=new ImageDownloader(_cache);
	}

	public int getCount() {
		return datapool.size();
	}

	public Object getItem(int position) {
		return datapool.get(position);
	}

	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The row's feed type also decides which recycled views the list hands back, so it must
		// lie between 0 and the NewsfeedEntity count minus one.
		return datapool.get(position).getFeedType();
	}

	@Override
	public int getViewTypeCount() {
		return NewsfeedEntity.values().length;
	}
	ImageDownloader downloader;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=null;
		 try {
			// Any exception from a row is passed on with its cause.
			view=datapool.get(position).getFeedView(position, convertView, downloader);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return view;
	}
	@Override
	public void notifyDataSetInvalidated() {
		downloader.cleanup();
		super.notifyDataSetInvalidated();
	}
}
