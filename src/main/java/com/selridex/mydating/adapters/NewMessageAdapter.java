/*
 * Shows one text line per string in _data, using the new_message_item layout. The list is held
 * only by this class, not passed to the ArrayAdapter superclass, so getCount, getItem and getView
 * all read _data directly.
 */
package com.selridex.mydating.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnevio.mydating.R;

import java.util.ArrayList;

public class NewMessageAdapter extends ArrayAdapter<String> {
	Context _ctx;
	ArrayList<String> _data;
	
	LayoutInflater inflat;
	String _row;
	final int _cach = R.drawable.ic_menu_gallery;
	final int err_id = R.drawable.icon;
	Bitmap bimap;

	
	public NewMessageAdapter(Context ctx, ArrayList<String> thedata, String[] _from,
			int[] _is) {
		// The superclass gets only the layout, never the list, so its own item storage stays
		// empty.
		super(ctx, R.layout.new_message_item);
		_ctx = ctx;
		
		_data = thedata;
		// The context must be an Activity because of this cast.
		inflat = ((Activity) _ctx).getLayoutInflater();

	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public String getItem(int position) {
		// A null entry makes toString throw NullPointerException.
		return _data.get(position).toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;

		_row = _data.get(position);
		Holder holder;

		// Each row view is inflated once; its TextView is kept in the tag so reused rows skip
		// findViewById.
		if (item == null) {
			holder = new Holder();
			item = inflat.inflate(R.layout.new_message_item, null);
			holder.membername = (TextView) item.findViewById(R.id.newmsg_name);
			
			item.setTag(holder);
		} else
			holder = (Holder) item.getTag();

		holder.membername.setText(_row);
		
		return item;
	}

	class Holder {
		public TextView membername;
		
	}



	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}
}
