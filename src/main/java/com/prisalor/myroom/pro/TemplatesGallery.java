/*
 * Lists fixed room templates as a single-choice list and, on OK, loads the chosen one through
 * MyApplication.LoadTemplate, then moves to the 2D plan screen. The selected row index comes from
 * TemplatesGalleryAdapter and indexes straight back into m_items, so the array order is the list
 * order.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class TemplatesGallery extends Activity {

	MyApplication myApp = MyApplication.getInstance();
	
	private TemplatesGalleryAdapter m_adapter;
	
	/**
	 * Each entry holds an icon, the shown name and a file name, and LoadTemplate receives the
	 * whole item.
	 */
	TemplateItem[] m_items = {
			new TemplateItem(R.drawable.basic_1_room, "Basic 1 room flat", "basic_1_room"), 
			new TemplateItem(R.drawable.basic_2_rooms, "Basic 2 rooms flat", "basic_2_rooms"),
	        new TemplateItem(R.drawable.basic_3_rooms, "Basic 3 rooms flat", "basic_3_rooms"),
	        new TemplateItem(R.drawable.complex_3_rooms, "Complex 3 rooms flat", "complex_3_rooms"),
	        new TemplateItem(R.drawable.template_3_rooms_balcony, "3 rooms with balcony", "three_rooms_balcony"),
	        new TemplateItem(R.drawable.gallery_cathedral, "3d gallery cathedral", "3d_gallery_cathedral")};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.templates_gallery);
        setTitle(R.string.templateActivityTitle);
        
        m_adapter = new TemplatesGalleryAdapter(this, m_items);
        
        ListView lv = (ListView) findViewById(R.id.templatesListView);
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(m_adapter);
        
        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = m_adapter.getSelectedPos();
				// -1 means no row has been tapped yet; OK then does nothing and the screen stays
				// open.
				if(position != -1){
					TemplateItem item = m_items[position];
					myApp.LoadTemplate(TemplatesGallery.this, item);
			        finish();
				}
			}
		});
	}
	
	/**
	 * Every call to finish, including the one after a template loads, starts PlanActivity before
	 * this screen closes.
	 */
	@Override
	public void finish() {
		//Open 2D Plan Activity
        Intent i = new Intent(this, PlanActivity.class);
        startActivity(i);
		super.finish();
	}
	
	class TemplateItem{
		int m_iconId;
		String m_templateName;
		String m_fileName;
		TemplateItem(int iconId, String templateName, String fileName){
			m_iconId = iconId;
			m_templateName = templateName;
			m_fileName = fileName;
		}
	}
	

}
