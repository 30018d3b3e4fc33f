/*
 * An activity that shows a room summary as a list. It asks the application singleton for wall
 * figures and floor areas and formats each one as a text row with a label, units and value. It
 * then binds the rows to a ListView through RoomDetailsAdapter.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class ViewSummaryInformation extends Activity {
	ArrayList <RoomDetailsModel> m_list;
	MyApplication myApp;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);
		
		ListView listView = (ListView) findViewById(R.id.listview);
		
		myApp = MyApplication.getInstance();
		float doorHeight = Settings.getDoorHeight(this);
		float doorWidth = Settings.getDoorWidth(this);
		
		
		WallDetails wd = new WallDetails();
		// Fills wd in place. Every wall count, surface and door count shown below is read from it.
		myApp.calcWallSurfaces(this, wd);
		
		m_list = new ArrayList <RoomDetailsModel>();
		String lengthUnits = "m";
		String areaUnits = "m2";
		
		// Any units setting other than "feet" keeps the metric labels. Only the labels change; the
		// numbers are printed as they are returned.
		String units = Settings.getUnits(this);
		if (units.equals("feet")) {
			lengthUnits = "ft";
			areaUnits = "ft2";
		}
		String sAreaBrutto;
		String sAreaNetto;
		
		// Areas are computed only when the contour is closed. Otherwise both rows show the
		// contourNotClosed text instead of a number.
		if (myApp.isContour()) {
			float areaBrutto = myApp.calcAreaBrutto(this);
			float areaNetto = myApp.calcAreaNetto(this);
			sAreaBrutto = String.format("%.2f", areaBrutto);
			sAreaNetto = String.format("%.2f", areaNetto);
		}
		else {
			sAreaBrutto = getString(R.string.contourNotClosed);
			sAreaNetto = getString(R.string.contourNotClosed);
		}
		m_list.add(new RoomDetailsModel(getString(R.string.totalArea), areaUnits, sAreaBrutto));
		m_list.add(new RoomDetailsModel(getString(R.string.floorArea), areaUnits, sAreaNetto));
        // Rows for dry walls, other walls and doors appear only when their count is above zero, so
        // the list length varies.
        if (wd.numDryWalls > 0) {
        	m_list.add(new RoomDetailsModel("Dry walls", "units", String.format("%d", wd.numDryWalls)));
        	m_list.add(new RoomDetailsModel("Dry walls", areaUnits, String.format("%.2f", wd.areaDryWalls)));
        }
        
        if (wd.numOtherWalls > 0) {
        	String sWalls = "Walls";
        	// The label becomes "Other walls" only when a dry-wall row is also in the list.
        	if (wd.numDryWalls > 0)
        		sWalls = "Other walls";
        	m_list.add(new RoomDetailsModel(sWalls, "units", String.format("%d", wd.numOtherWalls)));
        }
        
        String sSurfaceExteriorWalls;
        String sSurfaceInteriorWalls;
        if (myApp.isContour()) {
        	sSurfaceExteriorWalls  = String.format("%.2f", wd.surfaceExteriorWalls);
        	sSurfaceInteriorWalls = String.format("%.2f", wd.surfaceInteriorWalls);
        }
        else {
        	sSurfaceExteriorWalls = getString(R.string.contourNotClosed);
        	sSurfaceInteriorWalls = getString(R.string.contourNotClosed);
        }
        m_list.add(new RoomDetailsModel("Exterior walls", areaUnits, sSurfaceExteriorWalls));
        m_list.add(new RoomDetailsModel("Interior walls", areaUnits, sSurfaceInteriorWalls));
        
        if (wd.numDoors > 0) {
        	// For example, height 2.1 and width 0.9 with metric units give "Doors (2.10 m/0.90
        	// m)". String.format uses the default locale, so the decimal separator can differ.
        	String sDescr = String.format("Doors (%.2f %s/%.2f %s)", doorHeight, lengthUnits, doorWidth, lengthUnits);
        	m_list.add(new RoomDetailsModel(sDescr, "units", String.format("%d", wd.numDoors)));
        }
        
	    RoomDetailsAdapter adapter = new RoomDetailsAdapter(this, m_list);
	    listView.setAdapter(adapter);
	    
	    String title = getString(R.string.app_name) + " [Details]";
	    setTitle(title);
	}
}
