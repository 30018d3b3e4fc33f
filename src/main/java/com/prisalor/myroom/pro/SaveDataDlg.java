/*
 * Asks for a project name in a dialog, then saves the project on a worker thread. OK trims the
 * name, rejects an empty name with a toast, shows a progress dialog and starts run. run saves and
 * signals the handler, which closes with RESULT_OK. In exit mode No closes with RESULT_OK without
 * saving; cancelling returns RESULT_CANCELED.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SaveDataDlg extends Activity implements Runnable, DialogInterface.OnCancelListener{
	EditText m_editText;
	AlertDialog alert;		
	String m_projectName = null;
	/**
	 * Read from the intent's boolean extra EXIT; without extras it stays false.
	 */
	boolean mExit = false; // true - when we exit, false - when simple save
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle bExit = this.getIntent().getExtras();
		if (bExit != null)
			mExit = bExit.getBoolean("EXIT");
		
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.project_name_dlg, null);
		m_editText = (EditText)textEntryView.findViewById(R.id.project_name_edit);
		
		MyApplication app = MyApplication.getInstance();
		if (app.g_projectName != null) {
			m_editText.setText(app.g_projectName); 
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(textEntryView);
		if (mExit) {	
			builder.setMessage(R.string.SaveProjectBeforeExiting);
			builder.setCancelable(true);
		    builder.setPositiveButton(R.string.Yes, null);
		    builder.setNegativeButton(R.string.No,null);
		    builder.setOnCancelListener(this);
		} else {
			builder.setMessage(R.string.SaveProject);
			builder.setCancelable(true);
		    builder.setPositiveButton(R.string.OK, null);
		    builder.setOnCancelListener(this);
		}
		alert = builder.create();
		
		// Click listeners are attached after the dialog is shown, which replaces the default
		// handling, so the dialog stays open when the name is rejected.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button btnOK = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			    btnOK.setOnClickListener(new View.OnClickListener() {

			        @Override
			        public void onClick(View v) {
			        	m_projectName = m_editText.getText().toString(); 
						StringBuilder newName = new StringBuilder(m_projectName);
						// Strips trailing spaces, tabs and newlines; "  Kitchen \n" becomes "
						// Kitchen", and the next loop removes the leading spaces.
						int numSpaces = newName.length();
						while ((numSpaces > 0) &&
								((newName.charAt(numSpaces - 1) == '\n') 
								|| (newName.charAt(numSpaces - 1) == ' ')
								|| (newName.charAt(numSpaces - 1) == '\t'))) {
							newName.deleteCharAt(numSpaces - 1);
							numSpaces--;
						}
						numSpaces = newName.length();
						// numSpaces only bounds the loop, so a name made only of whitespace ends
						// up empty.
						while ((numSpaces > 0) &&
								((newName.charAt(0) == '\n') 
								|| (newName.charAt(0) == ' ')
								|| (newName.charAt(0) == '\t'))) {
							newName.deleteCharAt(0);
							numSpaces--;
						}
						String strNewName = newName.toString();
						if (strNewName.length() == 0) {
				            Toast.makeText(SaveDataDlg.this,
				                         R.string.enter_name_of_project,
				                         Toast.LENGTH_SHORT).show();
				        } else {
				        	m_projectName = strNewName;
				        	alert.dismiss();
				        	
				        	// The progress dialog cannot be cancelled, so the screen stays blocked
				        	// until the handler dismisses it.
				        	pd = new ProgressDialog(SaveDataDlg.this);
			        		pd.setMessage("Please wait while saving...");
			        		pd.setIndeterminate(true);
			        		pd.setCancelable(false);
			        		pd.show();
			        	        
				        	// The activity itself is the Runnable, so run does the save off the UI
				        	// thread.
				        	Thread thread = new Thread(SaveDataDlg.this);
		        			thread.start();
				        }
						
			        }
			    });

			    // Only the exit dialog shows a negative button; without it this button stays
			    // hidden. "No" finishes with RESULT_OK and does not save.
			    Button btnCancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
			    btnCancel.setOnClickListener(new View.OnClickListener() {

			        @Override
			        public void onClick(View v) {
			        	setResult(Activity.RESULT_OK, null);
			    		alert.dismiss();
			    		finish();
			        }
			    });
			}
		});
		alert.show();
	}
	
	@Override
	public void run() {
    	MyApplication app = MyApplication.getInstance();
    	// The global project name is set before SaveData runs.
    	app.g_projectName = m_projectName;
    	app.SaveData (this);
    	// The handler was created with the activity on the main thread, so the finish logic runs
    	// there.
    	handler.sendEmptyMessage(0);
	}
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (pd.isShowing()){
            	pd.dismiss();
            }
            setResult(Activity.RESULT_OK, null);
    		finish();
        }
    };

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached when the dialog is cancelled, for example with the back key, and no save
		// happens.
		setResult(Activity.RESULT_CANCELED, null);
		dialog.dismiss();
		finish();
	}
}
