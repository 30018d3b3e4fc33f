/*
 * Shows a dialog holding a grid of placeable objects for one category and passes the chosen object
 * to PlanActivity. When the shared ExternObjectsData already holds the category, the constructor
 * signals the handler at once. Otherwise it shows a progress dialog, fills the category on a
 * worker thread from the built-in resource table and a remote JSON list, and then signals. The
 * handler loads images, binds ExternObjGridAdapter and shows the dialog. A tap records the object
 * and dismisses the dialog, and the dismiss listener recycles images and hands the activity a new
 * ExternObject built from the selection.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExternObjGrid implements AdapterView.OnItemClickListener {
	PlanActivity m_activity;
	
	Dialog m_dlg;
	GridView m_gridView;
	ExternObjGridAdapter m_adapter;
	ExternObject m_selectedObject;
	
	MyApplication myApp = MyApplication.getInstance();
	
	ExternObjectsData m_data = ExternObjectsData.getInstance();
	
	/**
	 * Category label string ids, in the same order as the rows of resDataByCategory, so index 0 is
	 * chairs and 3 is other.
	 */
	private int[] mTextArray= new int[] {
		R.string.ChairCategory,
		R.string.BedCategory,
		R.string.TableCategory,
		R.string.OtherCategory,
	};
	
	/**
	 * Number of categories, 4 here, which is also the number of rows in resDataByCategory.
	 */
	int nCategory = mTextArray.length;
	
	int m_category = -1;

	String packageName = "com.prisalor.myroom.pro";
	
	/**
	 * One built-in object: the drawable id of its large icon, a raw resource name, the string id
	 * of its display name, a small icon drawable name and a scale, all handed to the ExternObject
	 * constructor in populateResObjects.
	 */
	protected class ObjData {
		public ObjData(int largeIcon, String rawName, int nameResId,
				String iconDrawableName, float scale) {
			super();
			this.largeIcon = largeIcon;
			this.rawName = rawName;
			this.nameResId = nameResId;
			this.iconDrawableName = iconDrawableName;
			this.scale = scale;
		}
		
		int largeIcon;
		String rawName;
		int nameResId;
		String iconDrawableName;
		float scale;
	};
	
	// Built-in objects, indexed by category: chairs, beds, tables, other
	ObjData [][] resDataByCategory = {
		{
			new ObjData(R.drawable.chair, "chair_obj", R.string.chair, "chair_icon", 0.00004f),
			new ObjData(R.drawable.chair_greek_large, "chair_greek_obj", R.string.chair_greek, "chair_greek_small", 0.0015f)
		},
		{
			new ObjData(R.drawable.bed1_thumb, "bed1_obj", R.string.bed, "bed1_icon", 0.8f),
			new ObjData(R.drawable.bed3_large, "bed3_obj", R.string.bed_golden, "bed3_small", 0.001f),
			new ObjData(R.drawable.bed5_large, "bed5_double_deck_obj", R.string.double_deck_bed, "bed5_small", 0.001f)
		},
		{
			new ObjData(R.drawable.table_cream_thumb, "table_cream_2_texture_obj", R.string.table_cream, "table_cream_icon", 0.00005f),
			new ObjData(R.drawable.table_round_green_img, "table_round_green_obj", R.string.table_round_green, "table_round_green_small", 0.001f)
		},
		{
			new ObjData(R.drawable.camaro_thumb, "camaro_obj", R.string.camaro, "camaro_icon", 0.8f)
		}
	};
	
	
	/**
	 * category must index a row of resDataByCategory (0 to 3), since the worker thread reads that
	 * row when the category is not yet cached.
	 */
	public ExternObjGrid(PlanActivity activity, int category) {
		m_activity = activity;
		m_category = category;
		
		LayoutInflater li = LayoutInflater.from(activity); 
		View v = li.inflate(R.layout.extern_objects_grid, null);
		
		m_dlg = new Dialog(activity);
		m_dlg.setContentView(v);
		m_dlg.setTitle(R.string.ExternObjDlgTitle);

		m_gridView = (GridView)v.findViewById(R.id.extern_objects_gridview);
		m_gridView.setOnItemClickListener(this);
		
		// Runs on every dismissal, including a cancel; m_selectedObject is then null, so only the
		// images are recycled.
		m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override 
            public void onDismiss(DialogInterface dialog) {
            	recycleImages(m_category);
            	if ( m_selectedObject != null ) {
            		m_activity.onSelectExternObject( new ExternObject(m_selectedObject) );
            	}
            }
       });
		
		// m_handler already exists here because field initializers run before the constructor
		// body, so a cached category skips both the progress dialog and the network.
		if ( m_data.contains(category) )
			m_handler.sendEmptyMessage(0);
		else {
			String msg = activity.getResources().getString(R.string.FetchingObjects);	
			m_progressDialog = ProgressDialog.show(activity, "", msg );

	        // Built-in objects are added before remote ones, and message 0 is sent even when the
	        // fetch adds nothing, so the handler still closes the progress dialog.
	        Thread thread = new Thread(new Runnable(){
	            @Override
	            public void run() {
	            	populateResObjects();
	            	addRemoteObjects(activity);
	                m_handler.sendEmptyMessage(0);
	            }
	        });
	        thread.start();
		}
	}

	/**
	 * Adds nothing when offline or when the fetch fails; a JSONException, such as a missing key,
	 * ends the loop, but objects added before it stay in the category.
	 */
	private void addRemoteObjects(Activity activity) {
		StringBuilder strBuilder =  new StringBuilder();
		if ( !myApp.isConnected(activity) ) return;
		
		if ( !myApp.getRemoteExternObjects(strBuilder, m_category) )
			return;
		
		String jsonString = strBuilder.toString();
		
		try {
			
			JSONTokener tokener = new JSONTokener(jsonString);
			JSONArray jsonArray = new JSONArray(tokener);
			
			int nObjects = jsonArray.length();
			
			for (int i =  0; i < nObjects; ++i) {
				JSONObject o = jsonArray.getJSONObject(i);
				ExternObject item = new ExternObject(activity);
				
				item.remoteObject(true);
				item.id( o.getInt("id") );
				item.objName( o.getString("name") );
				item.description( o.getString("description") );
				
				String smallIconUrl = o.getString("small_icon_url");
				item.smallIconUrl(smallIconUrl);
				
				// Each remote object gets its own directory keyed by its id, holding smallIcon.png
				// and largeIcon.png.
				String objDir =  myApp.getDirExternObjects(activity, item.id());
				myApp.makeDir(objDir);
				item.m_smallIconPath = objDir + "/smallIcon.png";
				
				// An object is kept only if its small icon downloads; the large icon result is
				// ignored, so the object is added even if that download fails.
				if ( myApp.importFileFromURL(m_activity, smallIconUrl, item.m_smallIconPath) ) {
					String largeIconUrl = o.getString("large_icon_url");
					item.largeIconUrl(largeIconUrl);
					item.m_largeIconPath = objDir + "/largeIcon.png";
					
					myApp.importFileFromURL(m_activity, largeIconUrl, item.m_largeIconPath);
				
					String objUrl = o.getString("object_url");
					item.objUrl(objUrl);
					
					// The scale is read as a double and narrowed to float.
					item.scale( (float)o.getDouble("scale") );
					
					m_data.addObjectByCategory(m_category, item );
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both this and recycleImages call m_data.get without a null check; the handler checks
	 * contains before loading, and the dialog is only shown after that check.
	 */
	protected void loadImages(int category) {
		
		Vector<ExternObject> objects = m_data.get(category);
		
		for(ExternObject o : objects) {
			o.loadImages(m_activity);
		}
		
	}
	
	protected void recycleImages(int category) {
		
		Vector<ExternObject> objects = m_data.get(category);
		
		for(ExternObject o : objects) {
			o.recycleImages();
		}
	}

	/**
	 * Runs on the worker thread; each display name is resolved from string resources before its
	 * object is added.
	 */
	private void populateResObjects() {
		
		ObjData [] objects = resDataByCategory[m_category];
		
		int N = objects.length;
		
		for ( int i = 0; i < N; ++i ) {
			ObjData obj = objects[i];
			
			String objName = m_activity.getResources().getString(obj.nameResId);
			
			m_data.addObjectByCategory(m_category, new ExternObject(m_activity, objName, obj.largeIcon, obj.rawName, obj.iconDrawableName, obj.scale));
		}
	}

	// Message 0: objects for the category are ready, show the grid dialog
	Handler m_handler = new Handler() {
	    // Handler() binds to the looper of the thread that constructs this object, so
	    // handleMessage runs there even when the worker thread sends the message.
	    @Override
	    public void handleMessage(Message msg) {
	    	if (msg.what == 0) {
	    		if (m_progressDialog != null && m_progressDialog.isShowing() )
	    			m_progressDialog.dismiss();
	    		
	    		// With no data for the category nothing is shown, though the progress dialog is
	    		// already closed above.
	    		if ( m_data.contains(m_category) == false )
	    			return;
	    		
	    		Vector<ExternObject> objects = m_data.get(m_category);
	    		
	    		// Images must be loaded before the adapter is set, because getView draws
	    		// largeIcon() directly.
	    		loadImages(m_category);
	    		
	    		m_adapter = new ExternObjGridAdapter(m_activity, objects);
	    		m_gridView.setAdapter(m_adapter);
	    		
	    		m_dlg.show();
	    	}
		}
	};
	
	/**
	 * Only created on the fetch path and null for a cached category, which is why both dismiss
	 * sites check for null.
	 */
	ProgressDialog m_progressDialog;
	

	/**
	 * dismiss() fires the dismiss listener, which passes the selection to the activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		m_selectedObject = (ExternObject)m_adapter.getItem(position);
		
		m_dlg.dismiss();
	}
	
	public void DismissProgressDialog() {
		if (m_progressDialog != null && m_progressDialog.isShowing() )
			m_progressDialog.dismiss();
	}
}
