/*
 * Activity that reports false from isExternalView and isMain and does nothing in redrawMapView. On
 * pause it deselects and clears the application-wide selected object before the platform pause
 * handling.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.os.Bundle;

import com.prisalor.myroom.pro.MyApplication;

public class GLActivity extends Activity {
	MyApplication myApp = MyApplication.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	public boolean isExternalView() {
		return false;
	}
	
	public void redrawMapView(){
		
	}
	
	public boolean isMain() {
		return false;
	}
	
	@Override
	protected void onPause(){
		if ( myApp._selectedObject != null  ) {
			myApp._selectedObject.selected( false );		
		}
		myApp._selectedObject = null;
		
		super.onPause();	
	}
}
