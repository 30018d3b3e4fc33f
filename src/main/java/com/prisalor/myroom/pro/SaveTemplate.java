package com.prisalor.myroom.pro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Activity that writes every wall of the current model into a template file named by the user,
 * stored under the Templates folder of the app's root directory.
 */
public class SaveTemplate extends Activity {
	Button m_btnOK;
	EditText m_editName;
    MyApplication myApp;

	public SaveTemplate() {
		myApp = MyApplication.getInstance();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.save_template);   
        
		m_editName = (EditText)findViewById(R.id.templateName);       

		// The field is prefilled with the project name when there is one; otherwise it stays
		// empty.
		String text = myApp.g_projectName;
		if (text != null) {
			m_editName.setText(text);
		}
		
		m_btnOK = (Button)findViewById(R.id.templateNameBtn);
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name goes into the file path unchanged, so one with a slash gives a path that
				// may fail to open or may point elsewhere. An empty name keeps the screen open.
				String name = m_editName.getText().toString();
				if (name.length() == 0) {
					Toast.makeText(SaveTemplate.this, R.string.enter_name_of_project, Toast.LENGTH_SHORT).show();
					return;
				}
				saveTemplate(name);
				finish();
			}
		});
    }
    
    
  protected void saveTemplate(String name) {
	    String root = myApp.getRootDir(this);
	    String rootDir = root + "/Templates" ;
	    myApp.makeDir(rootDir);
	    String fileName = rootDir + "/" + name ;
		  
	  try {
		  FileOutputStream dataFile = new FileOutputStream(fileName);
		  BufferedOutputStream stream = new BufferedOutputStream(dataFile);
		  // File layout: version int, wall count int, then one record per wall written by
		  // WallLocation.SaveData with that same version.
		  ObjectOutputStream outBuffer = new ObjectOutputStream(stream);
		  int arcVersion = myApp.getArcVersion();
		  outBuffer.writeInt(arcVersion);
		  int nWalls = myApp.getNumWalls();
		  outBuffer.writeInt(nWalls); // number of walls in this file
		  for (int i=0; i<nWalls; i++) {
				// Plane textures are cleared on a copy of the wall before it is written; the
				// current model keeps them.
				WallLocation wl = new WallLocation(myApp.getWallLocationAt(i));
				wl.ZeroPlanesTexture();
				wl.SaveData(this, outBuffer, i, arcVersion);
		  }
		  // The stream is closed only on success; if a write throws, the file stays open and may
		  // be left partial.
		  outBuffer.close();
		} catch (IOException e) {
	        e.printStackTrace();
	    }
	}
  

}
