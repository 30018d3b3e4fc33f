/*
 * Backs the template list: each row shows an item's icon, its name and a radio button, and a tap
 * on either the row or the button makes that row the only checked one. Checked state lives in
 * m_checkedArray rather than in the recycled views, so getView redraws each row with its correct
 * state. m_selectedPos keeps the last tapped index for getSelectedPos.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class TemplatesGalleryAdapter extends BaseAdapter implements View.OnClickListener{

	private Context m_context;
	private TemplatesGallery.TemplateItem m_items[];
	
	/**
	 * One flag per item, at the same indexes as m_items; at most one is true after a click.
	 */
	private boolean m_checkedArray[];
	
	/**
	 * Stays -1 until the first tap.
	 */
	private int m_selectedPos = -1;
	
	public TemplatesGalleryAdapter(Context context, TemplatesGallery.TemplateItem[] items) {
		m_items = items;
		m_context = context;
		m_checkedArray = new boolean[m_items.length];
	}

	@Override
	public int getCount() {
		return m_items.length;
	}

	@Override
	public Object getItem(int index) {
		return m_items[index];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The holder and click listeners are attached only when a row is first inflated; recycled
		// rows keep them.
		if (convertView == null) {
			view = LayoutInflater.from(m_context).inflate(R.layout.template_gallery_item, null);
			ViewHolder holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.templateImage);
			holder.textView = (TextView) view.findViewById(R.id.templateText);
			holder.radioBtn = (RadioButton) view.findViewById(R.id.radioBtn);
			view.setTag(holder);
			view.setOnClickListener(this);
			holder.radioBtn.setOnClickListener(this);
		}
		else {
            view = convertView;
        }
		
		TemplatesGallery.TemplateItem item = m_items[position];
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		holder.imageView.setImageResource(item.m_iconId);
		holder.textView.setText(item.m_templateName);
		holder.radioBtn.setChecked(m_checkedArray[position]);
		// The tag is rewritten on every bind, so a recycled radio button reports the position it
		// now shows, which onClick reads.
		holder.radioBtn.setTag(Integer.valueOf(position));
		 
		return view;
	}
	
	public int getSelectedPos(){
		return m_selectedPos;
	}

	@Override
	public void onClick(View v) {
		
		// Clearing every flag first is what keeps the choice single.
		for (int i = 0; i < m_checkedArray.length; i++) {
	        m_checkedArray[i] = false;
		}
		
		RadioButton radioBtn;
		if (v instanceof RadioButton){
			radioBtn = (RadioButton)v;        	
		}
		else{
			// A row click finds the radio button inside the row, since only the button carries the
			// position tag.
			radioBtn = (RadioButton)v.findViewById(R.id.radioBtn);    
		}
		
        int myIndex = (Integer) radioBtn.getTag();

        m_selectedPos = myIndex;
        
        m_checkedArray[myIndex] = true;
        
        // Example: a tap on row 2 after row 0 leaves only flag 2 true and m_selectedPos at 2, and
        // the redraw unchecks row 0's button.
        notifyDataSetChanged();		
	}

    class ViewHolder {
    	 RadioButton radioBtn;
    	 ImageView imageView;
    	 TextView textView;
    	 }

}
