/*
 * Binds a vector of texture items to grid cells, each showing the item's bitmap and name. The
 * vector is held by reference, so later changes to it show up in the count and cells.
 */
package com.prisalor.myroom.pro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class TextureGridAdapter extends BaseAdapter {
	
	
	CanvasActivity _activity;
	Vector<TexturesGridItem> _items;
	
	public TextureGridAdapter(CanvasActivity activity, Vector<TexturesGridItem> items)
	{
		_activity = activity;
		_items = items;
	}
	
	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A cell is inflated from texture_grid_item only when no view is recycled. The ViewHolder
	 * stored in its tag caches both child views, so findViewById runs once per cell. Text and
	 * bitmap are rebound on every call, so recycled cells show the current item. A null image
	 * leaves the cell without a picture.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TexturesGridItem item = _items.get(position);
		if (convertView==null){
			LayoutInflater inflater=LayoutInflater.from(_activity);			
			convertView = inflater.inflate(R.layout.texture_grid_item, null);
			ViewHolder holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.texGridImage);
			holder.textView = (TextView)convertView.findViewById(R.id.texGridText);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		holder.textView.setText(item.name);
		holder.imageView.setImageBitmap(item.image);
		
		return convertView;
	}
	
	static class ViewHolder{
	    public ImageView imageView;
	    public TextView textView;
	}

}
