/*
 * Fills each row with a member's name, gender, age and the "$distance" text from one string map.
 * The photo comes from an in-memory cache or from a download on a five-thread pool, posted back
 * through the Activity that the context must be. _history keeps the latest URL bound to each
 * ImageView, so a late download lands only on a view that still wants it. notifyDataSetInvalidated
 * raises _Stopped, after which queued and running downloads return without caching or drawing;
 * nothing in this class clears it.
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

public class NearByAdapter extends BaseAdapter {
	Context _cxt;
	ArrayList<HashMap<String, String>> datapool;
	LayoutInflater inflatorService;
	HashMap<String, String> datarow;
	final int _cach = R.drawable.ic_menu_gallery;
	final int err_id = R.drawable.icon;
	Bitmap bitmap;
	CacheMemmory _cache;
	ImageDownload downloader;
	/**
	 * Volatile because pool threads read it while the UI thread sets it.
	 */
	volatile boolean _Stopped;
	Map<ImageView, String> _history = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * The context must be an Activity because LoadImage casts it; the pool list is kept by
	 * reference, not copied.
	 */
	public NearByAdapter(Context cxt,
			ArrayList<HashMap<String, String>> pool) {
		datapool = pool;
		this._cxt = cxt;
		inflatorService = (LayoutInflater) _cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_cache = new CacheMemmory();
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
		datarow = datapool.get(position);
		Holder holder;

		if (item == null) {
			holder = new Holder();
			item = inflatorService.inflate(R.layout.nearbylistitem, null);
			holder.profileimage = (ImageView) item
					.findViewById(R.id.member_item_member_photo);
			holder.membername = (TextView) item
					.findViewById(R.id.member_results_membername);
			holder.gender = (TextView) item
					.findViewById(R.id.member_results_gender);
			holder.age = (TextView) item
					.findViewById(R.id.member_results_maleage);
			holder.place = (TextView) item
					.findViewById(R.id.member_results_place_city);	
			item.setTag(holder);
		} else
			holder = (Holder) item.getTag();

		// The placeholder goes in first so a reused row never shows the previous member's photo
		// during the fetch.
		holder.profileimage.setImageResource(R.drawable.ic_menu_gallery);
		String sexStr = datarow.get("$sexint")
				.toString();
		// parseInt throws when "$sexint" is missing or not a decimal integer.
		int sex = Integer.parseInt(sexStr);
		holder.membername.setText(datarow
				.get("$username").toString());
		holder.gender.setText(datarow.get("$sex")
				.toString());
		holder.age.setText(datarow.get("$dob")
				.toString());
	
		holder.place.setText(datarow.get("$distance").toString());
		// The key uses the parsed int, not the raw text, so "p.jpg" with "$sexint" of "02" gives
		// "p.jpg?2". This string is the cache key, the history value and the download address.
		String urlip = datarow
				.get("$picurl").toString()
				+ "?" + sex;
		// Recorded before the cache lookup, so a pending download for this view's earlier URL is
		// rejected when it finishes.
		_history.put(holder.profileimage, urlip);
		bitmap = _cache.get(urlip);
		if (bitmap != null) {
			holder.profileimage.setImageBitmap(bitmap);
		} else
			downloader.queue(holder.profileimage, urlip, sex);
		return item;
	}

	class Holder {
		ImageView profileimage;
		TextView membername, age, place, gender;
	}

	class ImageDownload {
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
			if (_Stopped)
				return;
			final Bitmap _bmp = SetImage.getImageResource(wrapper.url,
					wrapper.sex, _cxt);
			if (_Stopped)
				return;
			// A null result isn't cached, so the row's next getView queues the download again.
			if (_bmp != null)
				_cache.put(wrapper.url, _bmp);
			((Activity) _cxt).runOnUiThread(new Runnable() {
				public void run() {
					if (!_Stopped & !imageViewReused(wrapper)) {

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
	 * Returns true, meaning drop the image, when the view has no entry (as after _history.clear())
	 * or a newer URL has replaced the one this download was for.
	 */
	boolean imageViewReused(ImageUrlWrapper photoToLoad) {
		String tag = _history.get(photoToLoad.image);
		if (tag == null)
			return true;

		else
			return !tag.equals(photoToLoad.url);
	}

	@Override
	public void notifyDataSetInvalidated() {
		// The flag is raised before clearing, so tasks that check it from then on skip both the
		// cache and the view.
		_Stopped = true;
		_history.clear();
		_cache.clear();
		super.notifyDataSetInvalidated();
	}
}
