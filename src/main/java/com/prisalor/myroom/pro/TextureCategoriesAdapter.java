/*
 * Supplies the texture category rows, each an icon and a label. mTextArray and mImageIds are
 * parallel arrays, so position 3 pairs the tiles string with the tiles drawable.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TextureCategoriesAdapter extends BaseAdapter {
	
	private Context mContext;
	
	private int[] mTextArray = {
	        R.string.TexCatWindows,
	        R.string.TextCatWallpapers,
	        R.string.TexCatWalls,
	        R.string.TexCatTiles,
	        R.string.TexCatCarpets,
	        R.string.TexCatPictures,
	        R.string.TextCat2Dfurniture
	};

	 /**
	  * getCount uses this array's length, so both arrays must keep the same number of entries in
	  * the same order or getView reads past mTextArray.
	  */
	 private Integer[] mImageIds = {
	        R.drawable.category_windows,
			R.drawable.category_wallpaper,
			R.drawable.category_walls,
			R.drawable.category_tiles,
			R.drawable.category_carpets,
			R.drawable.category_pictures,
			R.drawable.category_furniture
	 };
	 
	public TextureCategoriesAdapter(Context c) {
	    mContext = c;
	}
		  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call; convertView is never reused.
		View rowView = LayoutInflater.from(mContext).inflate(R.layout.texture_categories_item, null);
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.categoryImage);
		TextView textView = (TextView) rowView.findViewById(R.id.categoryText);
		
		imageView.setImageResource(mImageIds[position]);
		textView.setText(mTextArray[position]);
		
	    return rowView;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is just the boxed position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
