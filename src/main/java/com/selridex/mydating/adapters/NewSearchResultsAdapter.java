/*
 * Fills each row with a member's name, gender, age, city and country from one string map, and
 * shows a photo from an in-memory cache or from a download. Downloads run on a five-thread pool
 * and are posted back through the Activity that the context must be. getView records in _history
 * the URL each ImageView now wants before it checks the cache or queues a download.
 * notifyDataSetInvalidated raises Stopped, after which queued and running downloads return without
 * caching or drawing; nothing in this class sets it back to false.
 */
package com.selridex.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.CacheMemmory;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Search result list; a late image for a view since bound to another URL is dropped, see
 * imageViewReused.
 */
public class NewSearchResultsAdapter extends BaseAdapter {
	Context cxt;
	ArrayList<HashMap<String, String>> datapool;
	LayoutInflater inflatorService;
	HashMap<String, String> datarow;
	final int cach = R.drawable.ic_menu_gallery;
	final int err_id = R.drawable.icon;
	Bitmap bitmap;
	CacheMemmory cache;
	ImageDownload downloader;
	volatile boolean Stopped;
	/**
	 * Weak keys let an ImageView drop out once nothing else holds it; the value is the URL that
	 * view last asked for.
	 */
	Map<ImageView, String> _history = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * The context must be an Activity because LoadImage casts it; the pool list is kept by
	 * reference, not copied.
	 */
	public NewSearchResultsAdapter(Context _cxt,
			ArrayList<HashMap<String, String>> pool) {
		datapool = pool;
		cxt = _cxt;
		inflatorService = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cache = new CacheMemmory();
		downloader = new ImageDownload();

	}

	@Override
	public int getCount() {

		return datapool.size();
	}

	@Override
	public Object getItem(int position) {

		return datapool.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		// datarow is a field overwritten on every call, so its value means something only within
		// the current getView.
		datarow = datapool.get(position);
		Holder holder;
		// Child views are looked up once per inflated row and kept in the tag, so reused rows skip
		// findViewById.
		if (item == null) {
			holder = new Holder();
			item = inflatorService.inflate(R.layout.searchresultslistitem, null);
			holder.profileimage = (ImageView) item
					.findViewById(R.id.search_item_member_photo);
			holder.membername = (TextView) item
					.findViewById(R.id.tv_searchresults_membername);
			holder.gender = (TextView) item
					.findViewById(R.id.tv_searchresults_gender);
			holder.age = (TextView) item
					.findViewById(R.id.tv_searchresults_maleage);
			holder.place = (TextView) item
					.findViewById(R.id.tv_searchresults_place_city);
			holder.country = (TextView) item
					.findViewById(R.id.tv_searchresults_country);
			item.setTag(holder);
		} else
			holder = (Holder) item.getTag();

		// The placeholder goes in first so a reused row never keeps the previous member's photo
		// while the new one loads.
		holder.profileimage.setImageResource(R.drawable.ic_menu_gallery);

		String sexStr = datarow.get("$sexint").toString();
		// parseInt throws when "$sexint" is missing or not a decimal integer.
		int sex = Integer.parseInt(sexStr);
		holder.membername.setText(datarow.get("$username").toString());

		holder.gender.setText(datarow.get("$sex").toString());
		holder.age.setText(datarow.get("$dob").toString());
		String city = datarow.get("$lcity").toString();
		// Visibility is set in both branches because a reused row may have been hidden for an
		// earlier member with no city.
		if (city.length() < 1) {
			holder.place.setVisibility(View.GONE);
		} else {
			holder.place.setVisibility(View.VISIBLE);
			holder.place.setText(city);
		}
		holder.country.setText(datarow.get("$lcountry").toString());

		// The key uses the parsed int, not the raw text, so "p.jpg" with "$sexint" of "02" gives
		// "p.jpg?2". This one string is the cache key, the history value and the download address.
		String url = datarow.get("$picurl").toString() + "?"
				+ sex;
		// Recorded before the cache lookup, so a download still pending for this view's earlier
		// URL is dropped when it finishes.
		_history.put(holder.profileimage, url);
		bitmap = cache.get(url);
		if (bitmap != null)
			holder.profileimage.setImageBitmap(bitmap);
		else
			downloader.queue(holder.profileimage, url, sex);

		return item;
	}

	class Holder {
		ImageView profileimage;
		TextView membername, age, place, gender, country;
	}

	class ImageDownload {
		/**
		 * At most five images are fetched at once; further queue calls wait in the pool's queue.
		 */
		ExecutorService executorService = Executors.newFixedThreadPool(5);

		public ImageDownload() {
			Utils.endIdleThreads(executorService);
		}

		void queue(ImageView imgvw, String url, int sex) {
			executorService.submit(new LoadImage(new ImageUrlWrapper(imgvw,
					url, sex)));
		}
	}

	class LoadImage implements Runnable {
		ImageUrlWrapper wrapper;

		public LoadImage(ImageUrlWrapper wrapper) {
			this.wrapper = wrapper;
		}

		@Override
		public void run() {
			// Checked before and after the blocking fetch, so an invalidation during the fetch
			// keeps the result out of the cache and off the screen.
			if (Stopped)
				return;
			final Bitmap _bmp = SetImage.getImageResource(wrapper.url,
					wrapper.sex, cxt);
			if (Stopped)
				return;
			// A null result isn't cached, so the row's next getView queues the download again.
			if (_bmp != null)
				cache.put(wrapper.url, _bmp);
			((Activity) cxt).runOnUiThread(new Runnable() {
				public void run() {
					// The non-short-circuit & evaluates both sides; the bitmap is drawn only when
					// the adapter isn't stopped and the view still wants this URL.
					if (!Stopped & !imageViewReused(wrapper)) {

						if (_bmp != null)
							wrapper.image.setImageBitmap(_bmp);

					}

				}
			});
		}

	}

	class ImageUrlWrapper {
		ImageView image;
		String url;
		int sex;

		public ImageUrlWrapper(ImageView image, String url, int sex) {
			this.image = image;
			this.url = url;
			this.sex = sex;
		}
	}

	/**
	 * With a different URL recorded, the result is discarded, whatever activity hosts the adapter.
	 */
	boolean imageViewReused(ImageUrlWrapper photoToLoad) {
		String tag = _history.get(photoToLoad.image);
		// No entry at all, as after _history.clear(), also counts as reused, so the image is
		// discarded.
		if (tag == null)
			return true;

		else{
			if(tag.equals(photoToLoad.url))return false;
			return true;
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		// The flag is raised before clearing, so tasks that check it from then on skip both the
		// cache and the view.
		Stopped = true;
		_history.clear();
		cache.clear();
		super.notifyDataSetInvalidated();
	}
}
