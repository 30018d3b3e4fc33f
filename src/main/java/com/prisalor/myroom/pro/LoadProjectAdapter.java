/*
 * Shows a list of projects as rows with a name, an owner and a radio button, and keeps at most one
 * row checked. The constructor copies each ProjectListItem into a parallel array of
 * ProjectListModel entries that carry a checked flag. getView binds a row to its entry and tags
 * the radio button with that entry. onClick is reached from either the row or its button; it
 * clears every flag, sets the tapped one and records that project's fields for the getters, which
 * return null until some row is clicked.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class LoadProjectAdapter extends ArrayAdapter<ProjectListItem> implements View.OnClickListener
{
	/**
	 * Cached subviews of one row, kept in the row's tag so a recycled row needs no new lookups.
	 */
	class ViewHolder
	{
		TextView txtProjectName;
		TextView txtOwner;
		RadioButton radioBtn;
	}

	/**
	 * One model per constructor item, at the same index as the adapter positions; the radio
	 * buttons are redrawn from these flags.
	 */
	private ProjectListModel[] m_objects;
	private Context m_context;
	/**
	 * Fields of the last clicked row, copied in onClick.
	 */
	private String m_projectName;
	private String m_owner;
	private String m_url;
	private String m_permissionId;
	
	public LoadProjectAdapter(Context context, int textViewResourceId, ProjectListItem[] objects) 
	{
		super(context, textViewResourceId, objects);
		m_context = context;
		int N = objects.length;
		m_objects = new ProjectListModel[N];
		for (int i = 0; i < N; ++i)
		{
			ProjectListItem item = objects[i];
			m_objects[i] = new ProjectListModel();
			m_objects[i].m_projectName = item.getProjectName();
			m_objects[i].m_owner = item.getOwner();
			m_objects[i].m_url = item.getUrl();
			m_objects[i].m_permissionId = item.getPermissionId();
			// Every row starts unchecked, so nothing is selected before the first click.
			m_objects[i].m_checked = false;
		}
	}
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		View view;
		ProjectListModel element;
		
		if (convertView == null) 
		{
	        // Get a new instance of the row layout view
	        view = LayoutInflater.from(m_context).
		            inflate(R.layout.project_list_row, null);
	        // The row and its radio button both send clicks to this adapter.
	        view.setFocusable(true);
	        view.setClickable(true);
	        view.setOnClickListener(this);
	        view.setBackgroundResource(android.R.drawable.menuitem_background);
	        
	        // Hold pointers to the row subviews
	        ViewHolder holder = new ViewHolder();
	        view.setTag(holder);
	        
	        holder.txtProjectName = (TextView) view.findViewById(R.id.projectName);
	        holder.txtOwner = (TextView) view.findViewById(R.id.owner);
	        holder.radioBtn = (RadioButton) view.findViewById(R.id.radioBtn);
	        holder.radioBtn.setOnClickListener(this);
	        
	        element = m_objects[position];
	        // The button's tag names the model of the row it shows now, and onClick reads it to
	        // know which project was picked.
	        holder.radioBtn.setTag(element);
		} 
		else 
		{
		    view = convertView;
		    ViewHolder holder = (ViewHolder) view.getTag();
		    ProjectListModel rowElement = m_objects[position];
		    // A recycled row may have shown another position, so its button's tag is pointed at
		    // this position's model.
		    holder.radioBtn.setTag(rowElement);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		element = m_objects[position];
        holder.txtProjectName.setText(element.m_projectName);
        holder.txtOwner.setText(element.m_owner);
        // The checked state comes from the model, not the widget, so a recycled row does not keep
        // a stale check.
        holder.radioBtn.setChecked(element.m_checked);
       
        return view;
    }

	/* Click event for single list row */
	@Override
	public void onClick(View v) 
	{
		RadioButton radioBtn;
		// A row click finds its radio button through findViewById; a button click uses the button
		// itself.
		if (v instanceof RadioButton)
		{
			radioBtn = (RadioButton) v;
		}
		else
		{
			radioBtn = (RadioButton) v.findViewById(R.id.radioBtn);
		}
		
		int N = m_objects.length;
		for (int i = 0; i < N; ++i)
		{
			// Clearing every flag before setting one keeps at most one row checked.
			m_objects[i].m_checked = false;
		}
		
		ProjectListModel element = (ProjectListModel) radioBtn.getTag();
		element.m_checked = true;
		m_projectName = element.m_projectName;
		m_owner = element.m_owner;
		m_url = element.m_url;
		m_permissionId = element.m_permissionId;
		// Redraws the visible rows so their buttons follow the new flags.
		this.notifyDataSetChanged();
	}
	
	public String getProjectName()
	{
		return m_projectName;
	}
	
	public String getOwner()
	{
		return m_owner;
	}
	
	public String getUrl()
	{
		return m_url;
	}
	
	public String getPermissionId()
	{
		return m_permissionId;
	}
}
