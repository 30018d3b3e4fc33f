/*
 * Each step runs as a message through m_handler: 0 asks for a name, 1 saves on a worker thread, 2
 * closes any progress dialog and offers templates or a blank plan, 3 opens a blank plan and 4
 * opens templates. A named project that is saved goes 1 then 2, an unnamed one goes 0, 1 and then
 * 2, and declining the save sends 2 directly. Both endings finish the calling activity before
 * starting the next one.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Starts a new project, first offering to save unsaved changes, asking a name for an unnamed
 * project.
 */
public class NewProject
{
	MyApplication myApp = MyApplication.getInstance();	
	Activity m_context;
	
	public NewProject(Activity context)
	{
		m_context = context;
	}
	
	public void run()
	{
		// With no changes there is nothing to offer saving, so the template choice shows straight
		// away.
		if (!myApp.isModified())
		{
			AskUseTemplates();
			return;
		}
		
		// Ask if save current project
	    AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	    
	    builder.setTitle("Save your project?");
	    // Cancelling the save question only closes it; no new project is started.
	    builder.setCancelable(true);
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public void onCancel(DialogInterface dialog)
	            {
	                dialog.dismiss();
	            }
	        });
	    
       builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
       {
           @Override
		public void onClick(DialogInterface dialog, int which) 
           {
               dialog.dismiss();
               // An unnamed project needs a name before saving, so message 0 leads to
               // AskProjectName; a named one saves at once with message 1.
               if (myApp.g_projectName == null)			//	The project have not name - ask project name
                   m_handler.sendEmptyMessage(0);
               else
               {
            	   m_handler.sendEmptyMessage(1);
               }
           }
       });
       
       builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
           @Override
		public void onClick(DialogInterface dialog, int which) 
           {
               dialog.dismiss();
        	   // Declining skips the save, and message 2 goes to the template choice.
        	   m_handler.sendEmptyMessage(2);
           }
       });
       
       AlertDialog dlg = builder.create();
	   dlg.show();
	}
	    
	private ProgressDialog m_progressDlg;
    

    /**
     * Created with this object on the UI thread, so messages from Save's worker thread come back
     * here, where dialogs may be shown.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
        	switch (msg.what)
        	{
        	case 0:
        		AskProjectName();
        		break;
        	case 1:
        		Save();
        		break;
        	case 2:
        		// m_progressDlg is still null when message 2 comes from the "No" button, so it is
        		// checked first.
        		if (m_progressDlg != null && m_progressDlg.isShowing()) m_progressDlg.dismiss();
        		AskUseTemplates();
        		break;
        	case 3:
        		GoToNewProject();       		
        		break;
        	case 4:
        		Templates();
        		break;
        	}
        }
    };
    
	protected void Templates()
	{
		// The calling activity is finished before the gallery starts, so it leaves the back stack.
		m_context.finish();
		Intent intentTemplates = new Intent(m_context, TemplatesGallery.class);
		m_context.startActivity(intentTemplates);
	}
	
	Dialog m_startNewProjectDlg;
	
	private void AskUseTemplates()
	{
		m_startNewProjectDlg = new Dialog(m_context);
		
		m_startNewProjectDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_startNewProjectDlg.setContentView(R.layout.templates_or_own_plane);
		Button btn1 = (Button) m_startNewProjectDlg.findViewById(R.id.btn1);
		Button btn2 = (Button) m_startNewProjectDlg.findViewById(R.id.btn2);
		// btn1 opens the templates and btn2 starts an empty plan.
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_startNewProjectDlg.dismiss();
				Templates();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_startNewProjectDlg.dismiss();
				GoToNewProject();
			}
		});
		
		m_startNewProjectDlg.setCancelable(true);
		// Cancelling this dialog starts an empty plan instead of doing nothing.
		m_startNewProjectDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
					GoToNewProject();
				}
			});
		
		m_startNewProjectDlg.show();	
	}
	
	protected void Save()
	{
		// The progress dialog stays up until message 2 from the worker thread closes it.
		m_progressDlg = ProgressDialog.show(m_context, "", "Saving model...");
        new Thread(new Runnable() {
        	public void run() {
                // SaveData runs off the UI thread; when it returns, message 2 moves on to the
                // template choice.
                myApp.SaveData(m_context);
                m_handler.sendEmptyMessage(2);
            }
        }).start();
	}	
	
	protected void AskProjectName()
	{			
		// Inflate the project name view
		LayoutInflater li = LayoutInflater.from(m_context);
		View textEntryView = li.inflate(R.layout.project_name_dlg, null);
		final EditText editText = (EditText)textEntryView.findViewById(R.id.project_name_edit);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setView(textEntryView);
		builder.setMessage(R.string.SaveProject);
		builder.setCancelable(true);
		// The OK listener is set on the button after the dialog shows, not through the builder, so
		// a click with an empty name leaves the dialog open rather than closing it.
		builder.setPositiveButton(R.string.OK, null);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});
		
		final AlertDialog dlg = builder.create();
		
		dlg.setOnShowListener(new DialogInterface.OnShowListener() 
		{
		    @Override
		    public void onShow(DialogInterface dialog) 
		    {
		        Button btnOK = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		        btnOK.setOnClickListener(new View.OnClickListener() 
		        {
		            @Override
		            public void onClick(View v) 
		            {
		            	String projectName = editText.getText().toString();
		            	StringBuilder sb = new StringBuilder(projectName);
		            	
		            	int len = sb.length();
		            	// Trims trailing newlines, spaces and tabs, and then leading ones below;
		            	// e.g. " Kitchen \n" loses '\n' and ' ' from the end, then ' ' from the
		            	// start, leaving "Kitchen".
		            	while (len > 0)
		            	{
		            		if (sb.charAt(len - 1) == '\n' || sb.charAt(len - 1) == ' ' || sb.charAt(len - 1) == '\t')
		            		{
		            			sb.deleteCharAt(len - 1);
		            			len--;
		            		}
		            		else
		            			break;
		            	}
		            	
		            	len = sb.length();
		            	while (len > 0)
		            	{
		            		if (sb.charAt(0) == '\n' || sb.charAt(0) == ' ' || sb.charAt(0) == '\t')
		            		{
		            			sb.deleteCharAt(0);
		            			len--;
		            		}
		            		else
		            			break;
		            	}
		            	projectName = sb.toString();
		            	// A name that was all blanks ends up empty, so a toast asks for a name and
		            	// the dialog stays open.
		            	if (projectName.length() == 0)
		            	{
		            		Toast.makeText(m_context, R.string.enter_name_of_project, 
		        					Toast.LENGTH_SHORT).show();
		            	}
		            	else
		            	{
		            		// The name is set on the application before message 1 starts the save.
		            		myApp.g_projectName = projectName;
		            		dlg.dismiss();
		            		m_handler.sendEmptyMessage(1);
		            	}
		            }
		        });
		    }
		});
		dlg.show();
	}
	
	void GoToNewProject()
	{
		// The model and undo history are cleared and an empty room is set up before the plan
		// opens.
		myApp.ClearModel(m_context);
		myApp.clearUndo();
		
		myApp.InitEmptyRoom(m_context);
		
		m_context.finish();
		Intent myIntent = new Intent(m_context, PlanActivity.class);
		Bundle bundle = new Bundle();
        // PlanActivity receives the boolean extra "new" set to true.
        bundle.putBoolean("new", true);
		myIntent.putExtras(bundle);
		m_context.startActivity(myIntent);
	}	
}
