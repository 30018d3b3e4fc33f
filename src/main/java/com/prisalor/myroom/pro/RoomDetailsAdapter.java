/*
 * Feeds RoomDetailsModel rows into a list, filling each row's description, units and amount text
 * views from the model at that position.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class RoomDetailsAdapter extends ArrayAdapter<RoomDetailsModel> {
	Context m_context;
	ArrayList<RoomDetailsModel> m_values;
	
	public RoomDetailsAdapter(Context context,  ArrayList<RoomDetailsModel> values) {
		// The same list is handed to ArrayAdapter and kept in m_values, so the position that
		// getView receives indexes the same data.
		super(context, R.layout.view_information_row, values);
		m_context = context;
		m_values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = LayoutInflater.from(m_context).inflate(R.layout.view_information_row, null);
        TextView txtDescription = (TextView) rowView.findViewById(R.id.description); 
        TextView txtUnits = (TextView) rowView.findViewById(R.id.units); 
        TextView txtAmount = (TextView) rowView.findViewById(R.id.amount);
        // position must lie within m_values, whose strings are shown as they are.
        RoomDetailsModel element = m_values.get(position);
        txtDescription.setText(element.m_description);
        txtUnits.setText(element.m_units);
        txtAmount.setText(element.m_amount);
		return rowView;
	}
}
