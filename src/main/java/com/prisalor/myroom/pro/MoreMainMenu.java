/*
 * Builds the "more" dialog as a single-choice list backed by MyArrayAdapter. A tap passes the item
 * index to onClick and then closes the dialog. onClick maps the index through the Items constants
 * to open settings, the sample project, templates, summary details or help, each as an activity
 * started from the stored calling activity.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class MoreMainMenu
{
	static final String TAG = "MyRoom"; 
	MyApplication myApp = MyApplication.getInstance();
	MyArrayAdapter myAdapter;
	Activity m_context;
				
	public MoreMainMenu(Activity context)
	{
		m_context = context;
		myAdapter = new MyArrayAdapter(m_context);
	}
	
	public void show()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(R.string.more);
		final MoreMainMenu menu = this;
		// -1 leaves no item preselected.
		builder.setSingleChoiceItems(myAdapter, -1, new DialogInterface.OnClickListener() 
		{
		    @Override
			public void onClick(DialogInterface dialog, int which) 
		    {
		    	menu.onClick(which);
		        dialog.dismiss();
		    }
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	 /**
	  * The sample project and templates finish the calling activity before starting the next one, so it leaves the
	  * back stack; the other cases keep it.
	  */
	 protected void onClick(int which)
	{
		switch (which)
		{
		case Items.SETTINGS:
			Settings();
			break;
		case Items.SAMPLE_PROJECT:
			{
				m_context.finish();
				Intent iLoadSampleProject = new Intent(m_context, LoadSampleProject.class);
				m_context.startActivity(iLoadSampleProject);
			}
			break;
		case Items.TEMPLATES:
			{
				m_context.finish();
				Intent intentTemplates = new Intent(m_context, TemplatesGallery.class);
				m_context.startActivity(intentTemplates);
			}
			break;	
		case Items.DETAILS:
		{
			Intent intent = new Intent(m_context, ViewSummaryInformation.class);
			m_context.startActivity(intent);			
		}
		break;	
		
		case Items.HELP:
			{
				Intent i = new Intent(m_context, ShowHelp.class);
	            m_context.startActivity(i);
			}
			break;	
			
		// Indices outside the Items constants do nothing.
		default:
			break;
		}
	}
	
	private void Settings()
	{
		// Started for a result with PlanActivity.REQUEST_SETTINGS, so the result is delivered to
		// the calling activity's onActivityResult.
		m_context.startActivityForResult(new Intent(m_context, Settings.class), PlanActivity.REQUEST_SETTINGS);
	}	
}
