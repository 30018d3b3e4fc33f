/*
 * Feeds the object grid from a vector of ExternObject, drawing each object's large icon and name
 * in one cell.
 */
package com.prisalor.myroom.pro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class ExternObjGridAdapter extends BaseAdapter {
	PlanActivity _activity;
	/**
	 * Holds the vector passed in rather than a copy, so the count and items follow its contents.
	 */
	Vector<ExternObject> m_objects;

	public ExternObjGridAdapter(PlanActivity activity, Vector<ExternObject> objects) {
		_activity = activity;
		m_objects = objects;
	}
	
	public int getCount() {
		return m_objects.size();
	}

	public Object getItem(int position) {
		return m_objects.get(position);
	}

	/**
	 * The position serves as the item id.
	 */
	public long getItemId(int position) {
		return position; 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		View v;
		
		// Reuses a recycled cell when offered and inflates one only otherwise; the image and text
		// views are looked up again either way.
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(_activity);
			v = li.inflate(R.layout.extern_obj_grid_item, null);
		} else {
			v = convertView;
		}
		
		ImageView itemImage = (ImageView) v.findViewById(R.id.itemImage);
		TextView itemText =  (TextView) v.findViewById(R.id.itemText);
		
		ExternObject o = m_objects.get(position);
		
		itemImage.setImageBitmap( o.largeIcon() );
		itemText.setText( o.objName() );
		
		return v;
	}
	
}
