/*
 * Resets the application's model and undo history, names the project "sample", then loads the
 * sample model on a background thread behind a progress dialog. When loading returns, the thread
 * sends a message to m_handler, which closes the dialog, opens the 3D exterior view and finishes
 * this activity.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prisalor.myroom.pro.Viewer3D.GLExteriorActivity;

public class LoadSampleProject extends Activity
{
    ProgressDialog _progressDlg;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MyRoom", "loadSampleProject");
        MyApplication myApp = MyApplication.getInstance();
        myApp.ClearModel(this);
        myApp.clearUndo();
        myApp.g_projectName = "sample";
        
        _progressDlg = ProgressDialog.show(this, "", getString(R.string.Loading));
        new Thread(new Runnable() {
        	public void run() {
                myApp.loadSample(LoadSampleProject.this);    
                m_handler.sendEmptyMessage(0);
            }
        }).start();
    }
    
    /**
     * Built while the activity is constructed on the UI thread, so handleMessage runs there and
     * may touch dialogs and start activities.
     */
    private Handler m_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	if (_progressDlg.isShowing()) _progressDlg.dismiss();
        	Intent i = new Intent(LoadSampleProject.this, GLExteriorActivity.class);
            startActivity(i);
            finish();        	
        }
    };
}
