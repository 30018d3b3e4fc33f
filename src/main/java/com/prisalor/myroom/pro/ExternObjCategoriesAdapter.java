/*
 * Supplies the four object categories (chair, bed, table, other) as rows of an icon and a label
 * for a list or grid in PlanActivity. Rows are built on demand from two parallel resource arrays
 * indexed by position.
 */
package com.prisalor.myroom.pro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ExternObjCategoriesAdapter extends BaseAdapter
{
	/**
	 * Must stay parallel to mImageIds, since position indexes both and getCount uses only this
	 * array's length.
	 */
	private int[] mTextArray = {
            R.string.ChairCategory, 
            R.string.BedCategory, 
            R.string.TableCategory, 
            R.string.OtherCategory
    };
	
    private Integer[] mImageIds = {
            R.drawable.chair_icon,
            R.drawable.bed1_icon, 
            R.drawable.table_cream_icon, 
            R.drawable.camaro_icon
    };
    
    PlanActivity	m_activity;
    
    public ExternObjCategoriesAdapter(PlanActivity activity)
    {
    	m_activity = activity;
    }
	
	@Override
	public int getCount()
	{
		return mTextArray.length;
	}

	
	@Override
	public Object getItem(int position)
	{
		// The item is just its position; callers map the position to a category themselves.
		return position;
	}

	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates a new row on every call and does not reuse convertView.
		View rowView = LayoutInflater.from(m_activity).inflate(R.layout.extern_obj_categories_item, null);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.categoryImage);
        TextView textView = (TextView) rowView.findViewById(R.id.categoryText);
        
        imageView.setImageResource(mImageIds[position]);
        textView.setText(mTextArray[position]);
        
		return rowView;
	}

}
