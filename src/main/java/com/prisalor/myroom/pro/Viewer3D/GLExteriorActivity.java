/*
 * Shows the model from outside in a full-screen GLView, with a screenshot button and a toolbar
 * overlaid on the GL surface. The camera methods here only forward to the view, and
 * showExternalView sets the starting viewpoint once the view exists. The toolbar switches to the
 * interior or plan screen by starting it and finishing this one, while Back goes through the save
 * dialog. onActivityResult reacts to save, load, contact-pick and share results. A tips dialog is
 * shown on resume until its preference is turned off.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.prisalor.myroom.pro.ITipsDlg;
import com.prisalor.myroom.pro.MoreMainMenu;
import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.MyMainMenu;
import com.prisalor.myroom.pro.PlanActivity;
import com.prisalor.myroom.pro.R;
import com.prisalor.myroom.pro.SaveDataDlg;
import com.prisalor.myroom.pro.TipsDlg;

import javax.microedition.khronos.opengles.GL;

public class GLExteriorActivity extends GLActivity implements View.OnClickListener, ITipsDlg
{
	protected static final int BACKGROUND_COLOR = 0x80000000;
	enum MOVE {NONE, FORWARD, BACKWARD};
	
	public GLView m_view;
	Button m_btnInteriorView;
	Button m_btnBluePrint;
	ImageButton m_btnScreenShot;
	Activity m_context;
	MoreMainMenu moreMenu;
	MyMainMenu myMainMenu;

	float startX;
	float startY;
	MyApplication myApp = MyApplication.getInstance();
	public MOVE state_move = MOVE.NONE; 
	/**
	 * Distance handed to the view for one forward or backward step.
	 */
	final float speed = 0.08f;
	
	static final String TAG = "MyRoom";
	static final int REQUEST_SAVE = 0;	

		@Override
	    public void onCreate(Bundle savedInstanceState)
	    {       
			Log.d(TAG, "GLExteriorActivity.onCreate");
			m_context = this;
			// Window features must be requested before any content view is set, so this call comes
			// before setContentView.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Hide the status bar on Exterior View
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);

			super.onCreate(savedInstanceState);
	        m_view = new GLView(this);
	        // Every GL object the view creates is wrapped before the renderer receives it.
	        m_view.setGLWrapper(new GLSurfaceView.GLWrapper() {
				@Override
				public GL wrap(GL gl) {
					return new MatrixTrackingGL(gl);
				}
			});
	        m_view.setZOrderOnTop(true);
	        setContentView(m_view);
	        m_view.setBackgroundResource(R.drawable.background_blue_radialgradient2);
	        
	        // Init MyApplication
	        myApp.Init(this);
	        
	        // Create buttons
	        LayoutInflater inflater = LayoutInflater.from(this);
			View toolBar = inflater.inflate(R.layout.tool_bar, null);
			
			m_btnScreenShot = new ImageButton(this);
			m_btnScreenShot.setBackgroundResource(R.drawable.screen_shot_btn);
			m_btnScreenShot.setLayoutParams(new LayoutParams(32,32));
			m_btnScreenShot.setId(R.id.screenShot);
			// The screenshot button sits at the top left and the toolbar at the top center, both
			// layered over the GL view.
			LayoutParams lpScreen = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
			addContentView(m_btnScreenShot, lpScreen);
			
			m_btnScreenShot.setOnClickListener(this);
			
			Button btnExteriorView = (Button) toolBar.findViewById(R.id.exterior_view_btn);
			// The exterior button is disabled because this is already the exterior screen.
			btnExteriorView.setEnabled(false);
			
			m_btnInteriorView = (Button) toolBar.findViewById(R.id.interior_view_btn);
			m_btnInteriorView.setOnClickListener(this);
			
			m_btnBluePrint = (Button) toolBar.findViewById(R.id.blue_print_view_btn);
			m_btnBluePrint.setOnClickListener(this);
			
			LayoutParams lpButtons = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			addContentView(toolBar, lpButtons);
			
			// Runs after the view is created, since it moves and turns that view's camera.
			showExternalView();
			myMainMenu = new MyMainMenu(this, GLExteriorActivity.class, this);
			moreMenu = new MoreMainMenu(this);
	    }
	    
		/**
		 * MoveForward and MoveBackward differ only in the sign of the step.
		 */
		public void MoveForward()
		{
			m_view.MoveForward(speed);
		}
		
		public void MoveBackward()
		{
			m_view.MoveForward(-speed);
		}
		
		public void Zoom(float zoom)
		{
			m_view.Zoom(zoom);
		}
		
		public void get2DCameraPosition(float[] camPos)
		{
			m_view.get2DCameraPosition(camPos);
		}
		
		public void set2DCameraPosition(float[] camPos)
		{
			m_view.set2DCameraPosition(camPos);
		}
		
		public void get2DCameraViewDir(float[] dir)
		{
			m_view.get2DCameraViewDir(dir);
		}
		
		@Override
		public boolean isExternalView()
		{
			return true;
		}
		
		public void showExternalView()
		{
			m_view.setExternalView(true);
			
			// Five backward steps of 0.08 ask the view to move the camera back 0.4 in all, before
			// it is tilted by 60 and turned by 30.
			for (int i = 0; i < 5; i++)
				this.MoveBackward();
			
			this.RotateX(60);		
			this.RotateY(30); 
			m_view.invalidate();
			
		}
	    public void RotateX (float angle)
	    {
	    	m_view.RotateX(angle);
	    }
	    
	    public void RotateY (float angle)
	    {
	    	m_view.RotateY(angle);
	    }
	    
	     public boolean onCreateOptionsMenu(Menu menu) {
	    	 
	    	 getMenuInflater().inflate(R.menu.main, menu);
	   	  	
	    	 return super.onCreateOptionsMenu(menu);
	     }
	    
		@Override
	     public boolean onPrepareOptionsMenu(Menu menu) {
	     return super.onPrepareOptionsMenu(menu);
	     }
	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	   	    // The shared menu handler gets the first try; items it does not handle fall through to
	   	    // the default.
	   	    if (myMainMenu.onOptionsItemSelected(item, moreMenu))
	   	    	return true;
	   	    
	    	return super.onOptionsItemSelected(item);
	    }
		
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
		{
			// The save dialog started in Save() returns OK to close this screen.
			if (requestCode == REQUEST_SAVE)
			{
				if (resultCode == RESULT_OK)
				{
					finish();				
				}
			}
			if (requestCode == MyApplication.REQUEST_LOAD)
			{
				if (resultCode == RESULT_OK)
				{
					// After a successful load, the screen restarts itself so the new model is
					// built from scratch.
					finish();
					Intent newActivity = new Intent(this, GLExteriorActivity.class);
					startActivity(newActivity);
				}
			}
			// Only a successful pick is read, since a cancelled pick returns no data.
			if (requestCode == MyApplication.REQUEST_PICK_CONTACT) // get email from contacts
			{
				if (resultCode == RESULT_OK)
				{
					// The returned contact URI is queried, and its name and email are only logged.
					Cursor peopleCursor = getContentResolver().query(intent.getData(), null, null, null, null); 
					if (peopleCursor.moveToFirst())
					{
						int indexName = peopleCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						String strName = peopleCursor.getString(indexName);
						Log.d (TAG, "Contact name = " + strName);
																   
						int indexEmail = peopleCursor.getColumnIndex(CommonDataKinds.Email.DATA); 
						String strEmail = peopleCursor.getString(indexEmail); 
						Log.d (TAG, "eMail = " + strEmail);
					}
					peopleCursor.close();
				}
			}
			
			if (requestCode == MyApplication.SHARE_ACTIVITY) // Send model as email
			{
				if (resultCode == RESULT_OK)
				{
					// The share screen returns the recipient in its Email extra.
					String eMail = intent.getStringExtra("Email");
					myApp.SendModel(this, eMail);
				}
			}
		}
		
		protected void Save()
		{
			Intent i = new Intent( this, SaveDataDlg.class);
			Bundle b = new Bundle();
			// EXIT is passed as true, and an OK result for this request finishes the activity in
			// onActivityResult.
			b.putBoolean("EXIT", true);
			i.putExtras(b);

			startActivityForResult(i, REQUEST_SAVE);
		}
		
		@Override
		public void onBackPressed()
		{
			Log.d(TAG, "GLExteriorActivity.onBackPressed");
			// Back does not close the screen directly: the undo history is cleared and the result
			// of the save dialog decides.
			myApp.clearUndo();
			Save();
		}
		
		private boolean mCameraPositionMode = false;
		public boolean getCameraPositionMode()
		{
			return mCameraPositionMode;
		}
		
		public void disableCameraPositionMode()
		{
			mCameraPositionMode = false;
		}
		
	    public boolean onTrackballEvent (MotionEvent event)
	    {
	    	return super.onTrackballEvent(event);
	    }
	    
		@Override
		protected void onPause()
		{
			// An open tips dialog is dismissed so its window is not left attached to a paused
			// activity.
			if (_tipsDlg != null)
			{
				if (_tipsDlg.isShowing())
					_tipsDlg.dismiss();
			}
			m_view.onPause();
			
			if (myMainMenu != null)
				myMainMenu.onPause();
			
			super.onPause();
		}

		@Override
		protected void onResume()
		{
			// If onCreate did not build the view, only the base class resumes.
			if (m_view == null)
				super.onResume();
			else
			{
				if (showTips())
				{
					_tipsDlg = new TipsDlg(this, GLExteriorActivity.class, this);
					_tipsDlg.show();
				}
				m_view.onResume();
				super.onResume();
			}
		}
		
		@Override
		public void onClick(View view) 
		{
			Intent intent = null;
			switch (view.getId())
			{
			case R.id.interior_view_btn:
				intent = new Intent (this, GLInteriorActivity.class);
				break;
			case R.id.blue_print_view_btn:
				intent = new Intent (this, PlanActivity.class);
				break;
            case R.id.screenShot:
            	screenShot();
            	break;
			}
			
			// Screenshot leaves intent null, so only the view switches start a new screen and
			// finish this one.
			if (intent != null)
			{
				startActivity(intent);
				finish();
			}
		}
		
		private void screenShot() 
		{
			// The flag is set before the render request so that the frame it triggers sees the
			// flag.
			m_view.setScreenShot(true);
			m_view.requestRender();
			
			Toast toast = Toast.makeText(this, "Screenshot", Toast.LENGTH_SHORT);
			toast.show();
		}
		
		// Tips & tricks methods
		TipsDlg _tipsDlg;
		@Override
		public boolean showTips() 	{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Tips are shown until the preference is stored as false; the default is true.
			return pref.getBoolean("ShowGLExteriorActivityTips", true);	
		}

		@Override
		public void showTips(boolean showTips) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("ShowGLExteriorActivityTips", showTips);
		    // commit writes the preference synchronously.
		    e.commit();
		}

}
