/*
 * Handles the options-menu items shared by several activities and returns false for unknown ids so
 * the caller can fall back. Tips opens TipsDlg and new project runs NewProject. Load starts
 * LoadProjectActivity for a result with MyApplication.REQUEST_LOAD, and save opens SaveDataDlg
 * with EXIT false. Share creates a ShareModel that is kept for onPause, and more shows the
 * MoreMainMenu passed in.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class MyMainMenu
{
	MyApplication myApp;
	Activity m_context;
	Class<?> _class; 
	ShareModel m_shareModel;
	ITipsDlg m_iface;
				
	public MyMainMenu(Activity context, Class<?> clazz, ITipsDlg iface)
	{
		m_context = context;
		_class = clazz;
		myApp = MyApplication.getInstance();
		m_iface = iface;
	}
	
	public boolean onOptionsItemSelected(MenuItem item, MoreMainMenu moreMenu)
	{
		boolean result = true;
		
		switch (item.getItemId()) 
		{ 
		case R.id.tips:
			showTips();
			break;
			
		case R.id.new_project:
	    	new NewProject(m_context).run();
			break;
			
        case R.id.load_project:
        	{
        		Intent intent = new Intent(m_context, LoadProjectActivity.class);
        		m_context.startActivityForResult(intent, MyApplication.REQUEST_LOAD);
        	}
            break; 
            
        case R.id.save_project: 
        	SaveAndReturn();
            break; 
          
        case R.id.shareModel:
        	m_shareModel = new ShareModel(m_context);
        	break;
        	
		case R.id.more:
			moreMenu.show();
			break;
		default:
		{
			result = false;
		}	
	}
		return result;
	}
	
	private void showTips()
	{
		TipsDlg dlg = new TipsDlg(m_context, _class, m_iface);
		dlg.show();
	}
	
	protected void SaveAndReturn()
	{
		Intent i = new Intent(m_context, SaveDataDlg.class);
		Bundle b = new Bundle();
		b.putBoolean("EXIT", false);
		i.putExtras(b);
        m_context.startActivity(i);
	}
	
	public void onPause()
	{
		// Only the most recent ShareModel gets the pause, and none does if share was never chosen.
		if (m_shareModel != null)
		{
			m_shareModel.onPause();
		}
	}
}
