/*
 * Runs the walk-through (interior) 3D view of the room model. A GLView fills the screen, and
 * addContentView layers controls over it: a screenshot button, a toolbar that switches to the
 * exterior or plan screen, a map view with a toggle button, and forward/backward arrow buttons.
 * Holding an arrow sets state_move and starts that direction's MoveThread, while a second finger
 * on the same arrow rotates the view. MoveForward and MoveBackward step the camera and queue a map
 * redraw. Menu, back-press, save and new-project actions open other screens, and their answers are
 * handled in onActivityResult.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prisalor.myroom.pro.ITipsDlg;
import com.prisalor.myroom.pro.MoreMainMenu;
import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.MyMainMenu;
import com.prisalor.myroom.pro.PlanActivity;
import com.prisalor.myroom.pro.R;
import com.prisalor.myroom.pro.SaveDataDlg;
import com.prisalor.myroom.pro.Settings;
import com.prisalor.myroom.pro.ShowHelp;
import com.prisalor.myroom.pro.TipsDlg;

import javax.microedition.khronos.opengles.GL;

/**
 * Acts as the click listener for the toolbar and screenshot buttons, and as the ITipsDlg that
 * reads and writes the tips preference.
 */
public class GLInteriorActivity extends GLActivity implements View.OnClickListener, ITipsDlg
{
	/**
	 * Records which arrow is held. NONE means neither is held, and only from NONE can a press
	 * start a move.
	 */
	enum MOVE{NONE, FORWARD, BACKWARD};
	/**
	 * Written only by the two arrow touch listeners. ACTION_UP sets it back to NONE.
	 */
	public MOVE state_move =  MOVE.NONE;
	/**
	 * Each direction has its own MoveThread, and each is built with this activity.
	 */
	MoveThread moveForwardThread = new MoveThread(this);
	MoveThread moveBackwardThread = new MoveThread(this);
	final float speed = 0.08f;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	protected final static int REQUEST_LOAD = 1;
	protected final static int REQUEST_SAVE = 0;
	
	/**
	 * Extra key that onClick sets to true on every intent it uses to switch to another view.
	 */
	public static final String DONT_LOAD_PROJECT_AGAIN = "Don't Load Project";
	
	Activity m_context;
	public GLView m_view;
	MyMapView m_mapView;

	ToggleButton m_light0;
	ToggleButton m_light1;
	
	ImageButton forwardButton;
	ImageButton backwardButton;
	ImageButton m_btnScreenShot;
	Button m_btnBluePrint;
	Button m_btnExteriorView;
	
	ImageButton mapCheckBox;
	CheckBox musicCheckBox;

	MyMainMenu myMainMenu;
	MoreMainMenu moreMenu;

	MyApplication myApp;
	TipsDlg _tipsDlg;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Log.d(TAG, "GLInteriorActivity.onCreate");
     	myApp = MyApplication.getInstance();
    	m_context = this;
    	
        // Android requires window features to be requested before any content is added, so this
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
		m_view = new GLView(this);
    	
        // Every GL object the surface hands out is wrapped in MatrixTrackingGL before the renderer
        // uses it.
        m_view.setGLWrapper(new GLSurfaceView.GLWrapper() 
        {
			public GL wrap(GL gl) 
			{
				return new MatrixTrackingGL(gl);
			}

		});
		
        // The GL view is the bottom layer. Each later addContentView call stacks its view above
        // the ones added before it.
        setContentView(m_view);
        
		// Inflated with no parent, so the toolbar's placement comes from the topLayout passed to
		// addContentView.
		View toolBar = LayoutInflater.from(this).inflate(R.layout.tool_bar, null);
		
		m_btnScreenShot = new ImageButton(this);
	    m_btnScreenShot.setBackgroundResource(R.drawable.screen_shot_btn);
	    // The screenShotLayout passed to addContentView below replaces these 32x32 params.
	    m_btnScreenShot.setLayoutParams(new ViewGroup.LayoutParams(32,32));
	    // The id lets onClick's switch match this button as R.id.screenShot.
	    m_btnScreenShot.setId(R.id.screenShot);
	    
	    FrameLayout.LayoutParams screenShotLayout = new FrameLayout.LayoutParams( 
            ViewGroup.LayoutParams.WRAP_CONTENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT, 
            Gravity.TOP | Gravity.LEFT );
	    addContentView(m_btnScreenShot, screenShotLayout );
	    m_btnScreenShot.setOnClickListener(this);
		
        Button m_btnInteriorView = (Button)toolBar.findViewById(R.id.interior_view_btn);
        // Disabled because this screen already is the interior view.
        m_btnInteriorView.setEnabled(false);
        
        m_btnExteriorView = (Button)toolBar.findViewById(R.id.exterior_view_btn);
        m_btnExteriorView.setOnClickListener(this);
		
        m_btnBluePrint = (Button)toolBar.findViewById(R.id.blue_print_view_btn);
        m_btnBluePrint.setOnClickListener(this);
	    
	    FrameLayout.LayoutParams topLayout = new FrameLayout.LayoutParams( 
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.TOP );
	    addContentView( toolBar, topLayout );
	    
    	ViewGroup.LayoutParams wcwc = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
    	
    	m_mapView = new MyMapView(this);
    	
    	addContentView(m_mapView, wcwc);
        
    	// add the map toggle button (bottom right)
    	LinearLayout bottom_panel = new LinearLayout(this);
    	
        bottom_panel.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        
        // The map starts hidden, and the button starts with the unpressed image to match.
        mapCheckBox = new ImageButton(this);
        setMapCheckBox(false);
        m_mapView.setVisible(false);
        
        bottom_panel.addView(mapCheckBox);
        
        // Only the visibility changes here, not the button image. The toast appears only when the
        // toggle leaves the map visible.
        mapCheckBox.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		m_mapView.toggleVisible();
        		if(m_mapView.isVisible())
        		{
					String text = getResources().getString(R.string.MapIndoorLocation);
					Toast.makeText(GLInteriorActivity.this, text, Toast.LENGTH_LONG).show();
        		}
        	}
        });
        
	    // The panel fills the whole screen, and its bottom-right gravity pins its single button to
	    // that corner.
	    addContentView( bottom_panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
	    
    	LinearLayout left_panel = new LinearLayout(this);
    	left_panel.setOrientation(LinearLayout.VERTICAL);
        left_panel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        
        forwardButton = new ImageButton(this);
        // A color of 0 is fully transparent, so only the arrow image shows.
        forwardButton.setBackgroundColor(0);
        forwardButton.setImageResource(R.drawable.up_arrow);
        left_panel.addView(forwardButton);
        
        backwardButton = new ImageButton(this);
        backwardButton.setBackgroundColor(0);
        backwardButton.setImageResource(R.drawable.down_arrow);
        left_panel.addView(backwardButton);
        
	    addContentView(left_panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    
	    // With two pointers down, only the second finger (index 1) is tracked, and each MOVE
	    // rotates by the change since the last event. For example, startX 100 and a new X of 112
	    // give dx 12, and startX then becomes 112. Returning true consumes every event, so this
	    // view still receives the later ACTION_UP.
	    forwardButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				// Masking removes the pointer-index bits, so ACTION_POINTER_DOWN matches whichever
				// pointer went down.
				final int actionCode = action & MotionEvent.ACTION_MASK;
				
				if(event.getPointerCount() == 2) {
					if(actionCode == MotionEvent.ACTION_POINTER_DOWN)
					{
						startX = event.getX(1);
						startY = event.getY(1);
						
					}
					else if (actionCode == MotionEvent.ACTION_MOVE)
					{	
						// this is second finger
						float dx = event.getX(1) - startX;
						float dy = event.getY(1) - startY;
						m_view.rotate(dx, dy);
						startX = event.getX(1);
						startY = event.getY(1);
					}
					return true;
				}
				
				if(actionCode == MotionEvent.ACTION_DOWN)
				{
					// A press while a move is already running is ignored, so one arrow cannot
					// start a second move.
					if(state_move == MOVE.NONE)
					{
						state_move = MOVE.FORWARD;
						moveForwardThread.Start();
					}
				}
				else if (actionCode == MotionEvent.ACTION_UP)
				{
					state_move = MOVE.NONE;
				}
				return true;
			} 
		});
	    
	    backwardButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				final int actionCode = action & MotionEvent.ACTION_MASK;
				
				if(event.getPointerCount() == 2) {					
					if(actionCode == MotionEvent.ACTION_POINTER_DOWN)
					{
						startX = event.getX(1);
						startY = event.getY(1);
						
					}
					else if (actionCode == MotionEvent.ACTION_MOVE)
					{	
						// this is second finger
						float dx = event.getX(1) - startX;
						float dy = event.getY(1) - startY;
						m_view.rotate(dx, dy);
						startX = event.getX(1);
						startY = event.getY(1);
					}
					return true;
				}
				
				// Here the unmasked action is compared. ACTION_DOWN and ACTION_UP carry no
				// pointer-index bits, so a one-finger press and release still match.
				if(action == MotionEvent.ACTION_DOWN)
				{
					if(state_move == MOVE.NONE)
					{
						state_move = MOVE.BACKWARD;
						moveBackwardThread.Start();
					}
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					state_move = MOVE.NONE;
				}
				return true;
			} 
		});

		myApp.adjustCameraPos();
		
		myMainMenu = new MyMainMenu(this, GLInteriorActivity.class, this);
		moreMenu = new MoreMainMenu(this);
    }
    
    /**
     * Last position of the second finger. Both arrow listeners share it.
     */
    float startX;
    float startY;
    
    /**
     * ARGB value: black with alpha 0x80, which is 128 of 255.
     */
    protected static final int BACKGROUND_COLOR = 0x80000000;
	
	/**
	 * Only swaps the compass image. The map's visibility is left unchanged.
	 */
	public void setMapCheckBox(boolean check) {
		if(check)
			mapCheckBox.setImageResource(R.drawable.compass_pressed);
		else
			mapCheckBox.setImageResource(R.drawable.compass_unpressed);	
	}
	
	@Override
	public void redrawMapView()
	{
		m_mapView.invalidate();
	}
	
	/**
	 * Moves one step of 0.08 per call. Posting the invalidate queues it on the UI thread, so the
	 * map redraw runs there whichever thread calls this method.
	 */
	public void MoveForward()
	{
		final float speed = 0.08f;
		m_view.MoveForward(speed);
		m_mapView.post(new Runnable() {
			
			@Override
			public void run() {
				m_mapView.invalidate();				
			}
		});
	}
	
	/**
	 * Uses the same view call as forward with a negative step of -0.08, so the camera moves back
	 * by the same amount.
	 */
	public void MoveBackward()
	{
		final float speed = -0.08f;
		m_view.MoveForward(speed);
		m_mapView.post(new Runnable() {
			
			@Override
			public void run() {
				m_mapView.invalidate();				
			}
		});
	}
    
    public void Zoom(float delta)
    {
		m_view.Zoom(delta);
    }
	
	/**
	 * The view fills the caller's array, so the caller must supply an array of the size the view
	 * expects.
	 */
	public void get2DCameraPosition(float [] camPosOut)
	{
		m_view.get2DCameraPosition(camPosOut);
	}
	
	public void set2DCameraPosition(float [] camPos)
	{
		m_view.set2DCameraPosition(camPos);
	}
	
	public void get2DCameraViewDir(float [] dir)
	{
		m_view.get2DCameraViewDir(dir);
	}
	
	@Override
	public boolean isExternalView() {

		// Always false, because this activity shows the interior.
		return false;
	}

    public void RotateX(float delta)
    {
		m_view.RotateX(delta);
	}
    public void RotateY(float delta)
    {
		m_view.RotateY(delta);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
	}    
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// MyMainMenu gets the item first. The framework's handling is used only when MyMainMenu
		// returns false.
		return myMainMenu.onOptionsItemSelected(item, moreMenu)?true:super.onOptionsItemSelected(item);
	}
    
	private void showHelp()
	{
		Intent i = new Intent(this, ShowHelp.class);
		
		startActivity(i);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Each request code picks a different follow-up. REQUEST_SAVE ends this screen once the
		// save dialog reports RESULT_OK. REQUEST_LOAD ends it and opens the exterior view with
		// Authentication set to 1. REQUEST_PICK_CONTACT reads a picked contact, and SHARE_ACTIVITY
		// sends the model to the returned e-mail.
		if(requestCode == REQUEST_SAVE)
		{
			if(resultCode == RESULT_OK)
			finish();
		}
		else if(requestCode == REQUEST_LOAD)
		{
			if(resultCode == RESULT_OK)
			{
		    	finish();
		    	Intent i = new Intent(this, GLExteriorActivity.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putInt("Authentication", 1);
		    	i.putExtras(bundle);
				startActivity(i);
			}
			
		}
		else if(requestCode == MyApplication.REQUEST_PICK_CONTACT)
		{
			if(resultCode == RESULT_OK)
			{
				// get Uri
				Uri uri = data.getData();
				// read the contact's name and e-mail from the picked record
				Cursor c = getContentResolver().query(uri, null, null, null, null);
			    // On an empty cursor moveToFirst returns false, so nothing is read, but the cursor
			    // is still closed below.
			    if (c.moveToFirst()) 
				{
			        int columnIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			        String contactName = c.getString(columnIndex);
				    Log.d(TAG, "Contact name = " + contactName);
				    
					int columnIndex2 = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
					String eMail = c.getString(columnIndex2);
				    Log.d(TAG, "eMail = " + eMail);
			    }
			    c.close();
			    
			}
		}
		else if(requestCode == MyApplication.SHARE_ACTIVITY)
		{
			if(resultCode == RESULT_OK)
			{
				// The share screen returns the address under the "Email" extra.
				String email = data.getStringExtra("Email");

		        myApp.SendModel(this, email);
			
			}
			
		}
		
	}

	static final int TTS_CHECK_CODE = 0;
	
	/**
	 * EXIT is false and the dialog is started without a request code. No result comes back, so
	 * this screen stays open.
	 */
	protected void SaveAndReturn()
	{
		Intent i = new Intent(this, SaveDataDlg.class);
		Bundle b = new Bundle();
		
		b.putBoolean("EXIT", false);
		
		i.putExtras(b);		
		startActivity(i);		
	}

	/**
	 * The model, the undo history and the empty room are set up before the plan screen opens with
	 * "new" set to true. finish() is called before startActivity.
	 */
	protected void NewProject()
	{
		myApp.ClearModel(this);
		myApp.clearUndo();
		myApp.InitEmptyRoom(this);
        
        finish();
        Intent myIntent = new Intent(this,PlanActivity.class);
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("new", true);
        myIntent.putExtras(bundle);
        
        startActivity(myIntent);
	}

	protected void Settings()
	{
		startActivity(new Intent(this, Settings.class));
	}
	
	/**
	 * EXIT is true and the request code is REQUEST_SAVE, so this screen finishes only when the
	 * dialog returns RESULT_OK.
	 */
	protected void Save()
	{
		Intent i = new Intent(this, SaveDataDlg.class);
		Bundle b = new Bundle();
		
		b.putBoolean("EXIT", true);
		
		i.putExtras(b);
		
		startActivityForResult(i, REQUEST_SAVE);
	}
    
    /**
     * Back does not close the screen at once. It clears the undo history and opens the save
     * dialog, and the screen finishes only through REQUEST_SAVE in onActivityResult.
     */
    @Override
	public void onBackPressed() 
	{
  	  Log.d(TAG, "GLInteriorActivity.onBackPressed");
  	  myApp.clearUndo();
  	  Save();
	}
	
	//Stores whether the renderer is currently in camera position mode.
	private boolean 	mCameraPositionMode 	= false;
    
	/**
	 * Only switches the mode off.
	 */
	public void disableCameraPositionMode()
	{
		mCameraPositionMode 	= false;
	}
	
	public boolean getCameraPositionMode()
	{
		return mCameraPositionMode;
	}
	
	static final String TAG = "MyRoom";
	
	   @Override
	    protected void onPause()
	    {
	    	// A tips dialog that is still showing is dismissed, so it is not left on screen while
	    	// the activity is paused.
	    	if(_tipsDlg != null)
	    	{
	    		if(_tipsDlg.isShowing())
	    			_tipsDlg.dismiss();
	    	}
	    	
	        // GLSurfaceView must get the activity's pause and resume calls to stop and restart its
	        // render thread.
	        m_view.onPause();
	        
	        if(myMainMenu != null)
	        	myMainMenu.onPause();
	        
	        super.onPause();	        
	    }

	    @Override
	    protected void onResume()
	    {
	        // While the preference stays true, a new tips dialog is created on every resume.
	        if(showTips())
	        {
	        	_tipsDlg = new TipsDlg(this, GLInteriorActivity.class, this);
	        	_tipsDlg.show();
	        }
	        
	        m_view.onResume();
	        
	        super.onResume();
	    }

		/**
		 * Both view buttons open a new screen with DONT_LOAD_PROJECT_AGAIN set and then finish
		 * this one. The screenshot button leaves i null, so this screen stays open.
		 */
		@Override public void onClick(View v) 
		{
			Intent i = null;
			switch(v.getId())
			{
			case R.id.exterior_view_btn:
				i = new Intent(this, GLExteriorActivity.class);
				Bundle extra = new Bundle();
				extra.putInt("Authentication", 1);
				i.putExtras(extra);
				break;
			case R.id.blue_print_view_btn:
				i = new Intent(this, PlanActivity.class);
				break;
			case R.id.screenShot:
				screenShot();
				break;
			default:
				break;
			}
				
			if(i!= null)
			{
				Bundle bundle = new Bundle();
		    	// putExtras merges this bundle into the intent, so the Authentication extra set
		    	// for the exterior view is kept.
		    	bundle.putBoolean(DONT_LOAD_PROJECT_AGAIN, true);
				i.putExtras(bundle);
				
				startActivity(i);
				finish();
			}
		}
		
		private void screenShot() 
		{
			// The flag is set before the render request, so the frame drawn next is the one the
			// view treats as a screenshot.
			m_view.setScreenShot(true);
			m_view.requestRender();
			
			 Toast.makeText(this, "Screenshot", Toast.LENGTH_LONG).show();
		}

		@Override
		public boolean showTips() 
		{
			SharedPreferences settings;
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			// The default is true, so tips show until showTips(false) stores false.
			return settings.getBoolean("ShowGLInteriorActivityTips", true);
		}

		@Override
		public void showTips(boolean enable) 
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("ShowGLInteriorActivityTips", enable);
			// commit writes the preference synchronously before returning.
			e.commit(); 				
		}

}
