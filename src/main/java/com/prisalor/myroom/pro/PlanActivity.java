/*
 * Hosts the floor-plan editing screen. onCreate stacks overlay panels over the PlanView: the top
 * view-switch toolbar, the left basic tool strip, a hidden "more" strip, the bottom-left strip
 * toggle, the dimension panel and the status bar. onClick then routes each button id to a PlanView
 * action. The public toggle, show/hide and dimension methods let other code keep button images and
 * panels in step with the editor's mode, and m_more decides which tool strip toggleToolBar shows.
 * Back press clears undo and opens the save dialog, and the screen closes only when that dialog
 * returns RESULT_OK. Extern objects are imported and parsed on a worker thread that reports
 * through m_parseThreadHandler.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.myroom.pro.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.pro.Viewer3D.GLInteriorActivity;

public class PlanActivity extends Activity implements View.OnClickListener, ITipsDlg {
	static final String TAG = "MyRoom";
	public static final int REQUEST_LOAD = 1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; Save sends
	 * REQUEST_SAVE, and a REQUEST_SETTINGS result refreshes the PlanView settings.
	 */
	public static final int REQUEST_SAVE = 0;
	public static final int REQUEST_SETTINGS = 2;
	PlanView m_view;
	View m_mainToolBar;
	ImageButton m_paintBtn;
	ImageButton m_undoBtn;
	ImageButton m_editBtn;
	ImageButton m_doorBtn;
	ImageButton m_deleteBtn;
	ImageButton m_fitBtn;
	ImageButton m_moveBtn;
	ImageButton m_magnetBtn;
	ImageButton m_moreBtn;
	ImageButton m_fullScreenBtn;
	ScrollView m_basicScrollView;
	ScrollView m_moreScrollView;
	FrameLayout.LayoutParams m_bottomToolLayout;
	FrameLayout.LayoutParams m_moreToolLayout;
	LinearLayout m_constToolPanel;
	LinearLayout m_moreToolPanel;
	TextView m_statusBar;
	TipsDlg _tipsDlg;
	ImageButton m_obj3dBtn;
	ImageButton m_externObjDeleteBtn;
	
	/**
	 * Handed to MyApplication.setSelectedWallIndex in onCreate, so each creation starts with the
	 * selection at -1.
	 */
	int m_iWall = -1;
	/**
	 * True while the more strip is shown. The more button flips it, and setMoreFlag sets it
	 * without redrawing, so toggleToolBar must run for a change to show.
	 */
	boolean m_more = false;
	boolean plan_zoom = true;
	boolean grid_zoom = false;
	MyMainMenu myMainMenu;
	MoreMainMenu moreMenu;
	MyApplication myApp;
	Handler myHandler = new Handler();
	DimensionViewControl m_dimView;
	GridScaleControl m_gridScaleControl;
	LinearLayout m_dimentionViewPanel;
	
	/**
	 * Built at field initialisation with this activity; it supplies the rows of the category
	 * dialog in showObjectCategories.
	 */
	ExternObjCategoriesAdapter externObjCategoryAdapter = new ExternObjCategoriesAdapter(this);
	/**
	 * Set when a category is picked, so onPause can ask the grid to dismiss its own progress
	 * dialog.
	 */
	private ExternObjGrid m_externObjGrid;
	/**
	 * Shown from the start of onSelectExternObject until m_parseThreadHandler receives the parse
	 * result.
	 */
	private ProgressDialog m_progressDlg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "PlanActivity.onCreate");
		// requestWindowFeature must come before setContentView, or Android throws; the flags then
		// hide the system status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.plan_room_layout);
		
		m_view = (PlanView) findViewById(R.id.plan_room_view);
		// ARGB colour with alpha 0x80 (128 of 255), so the plan background is half-transparent
		// white.
		m_view.setBackgroundColor(0x80ffffff);

		LayoutInflater inflater = LayoutInflater.from(this);

		// Inflated with no parent, so the LayoutParams given to addContentView decide its
		// placement; each addContentView stacks a view above the plan layout.
		m_mainToolBar = inflater.inflate(R.layout.tool_bar, null);
		LayoutParams toolBarLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.CENTER_HORIZONTAL);
		addContentView(m_mainToolBar, toolBarLayout);

		Button btnBluePrint = (Button) findViewById(R.id.blue_print_view_btn);
		btnBluePrint.setEnabled(false);

		Button btnInteriorView = (Button) findViewById(R.id.interior_view_btn);
		btnInteriorView.setOnClickListener(this);

		Button btnExteriorView = (Button) findViewById(R.id.exterior_view_btn);
		btnExteriorView.setOnClickListener(this);

		FrameLayout.LayoutParams fullScreenBtnLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.RIGHT);
		// Created in code and given an id so onClick can dispatch on R.id.full_screen_btn; the
		// zero background drops the default button frame.
		m_fullScreenBtn = new ImageButton(this);
		m_fullScreenBtn.setId(R.id.full_screen_btn);
		addContentView(m_fullScreenBtn, fullScreenBtnLayout);
		m_fullScreenBtn.setImageResource(R.drawable.tabs_hide_btn);
		m_fullScreenBtn.setBackgroundColor(0);
		m_fullScreenBtn.setOnClickListener(this);

		myApp = MyApplication.getInstance();
		myApp.setSelectedWallIndex(m_iWall);
		// wcfp sizes the more scroll view and wcwc is shared by the more panel, its buttons and
		// the bottom strip.
		LayoutParams wcfp = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		LayoutParams wcwc = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// Basic Tool Bar - Left side
		LayoutInflater basicToolInflater = LayoutInflater.from(this);
		View v = basicToolInflater.inflate(R.layout.plan_room_basic_tools_panel, null);
		m_basicScrollView = (ScrollView) v.findViewById(R.id.basic_scroll_view);
		m_basicScrollView.setSmoothScrollingEnabled(true);
		m_basicScrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		m_basicScrollView.setScrollbarFadingEnabled(false);

		View basicToolPanel = v.findViewById(R.id.basic_tool_panel);
		basicToolPanel.setBackgroundColor(0);
		
		m_paintBtn = (ImageButton) v.findViewById(R.id.paint_button);
		m_paintBtn.setOnClickListener(this);
		// Sets the unpressed image; each toggler checks its button for null before changing it.
		togglePaintBtn(false);
		
		m_magnetBtn = (ImageButton) v.findViewById(R.id.magnet_btn);
		m_magnetBtn.setOnClickListener(this);
		toggleMagnetBtn(false);

		m_editBtn = (ImageButton)v.findViewById(R.id.edit_btn);
		m_editBtn.setOnClickListener(this);
		toggleEditBtn(false);
		
		m_moveBtn = (ImageButton) v.findViewById(R.id.move_button);
		m_moveBtn.setOnClickListener(this);
		toggleMoveBtn(false);

		m_undoBtn = (ImageButton) v.findViewById(R.id.undo_btn);
		m_undoBtn.setImageResource(R.drawable.undo_btn_selector);
		m_undoBtn.setOnClickListener(this);
		// Undo availability comes from application-wide state, so entries recorded before this
		// activity was created still enable the button.
		m_undoBtn.setEnabled(myApp.isUndoExists());
		
		m_deleteBtn = (ImageButton) v.findViewById(R.id.delete_btn);
		// Only the image marks delete as unavailable; the button stays clickable, and
		// toggleDeleteBtn swaps the image.
		m_deleteBtn.setImageResource(R.drawable.ic_delete_disable);
		m_deleteBtn.setOnClickListener(this);
		
		FrameLayout.LayoutParams leftPanel = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.LEFT);
		
		addContentView(v, leftPanel);
		
		// More Tool bar
		m_moreScrollView = new ScrollView(this);
		m_moreScrollView.setLayoutParams(wcfp);
		m_moreScrollView.setSmoothScrollingEnabled(true);
		m_moreScrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		m_moreScrollView.setScrollbarFadingEnabled(false);

		m_moreToolPanel = new LinearLayout(this);
		m_moreToolPanel.setOrientation(LinearLayout.VERTICAL);
		m_moreToolPanel.setLayoutParams(wcwc);
		m_moreToolPanel.setBackgroundColor(0);

		m_doorBtn = new ImageButton(this);
		m_doorBtn.setId(R.id.door_btn);
		m_doorBtn.setImageResource(R.drawable.door);
		m_doorBtn.setOnClickListener(this);
		toggleDoorBtn(false);
		m_moreToolPanel.addView(m_doorBtn, wcwc);

		m_obj3dBtn = new ImageButton(this);
		m_obj3dBtn.setId(R.id.obj3dBtn);
		m_obj3dBtn.setImageResource(R.drawable.plan_3d_obj);
		m_obj3dBtn.setOnClickListener(this);
		m_moreToolPanel.addView(m_obj3dBtn, wcwc);
		
		// GridScaleControl receives the panel before that panel goes into the scroll view; onClick
		// handles R.id.btn_minus and R.id.btn_plus as grid zoom out and in.
		m_gridScaleControl = new GridScaleControl(this, m_moreToolPanel, this);
		
		m_moreScrollView.addView(m_moreToolPanel);
		FrameLayout.LayoutParams moreToolLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.LEFT);
		addContentView(m_moreScrollView, moreToolLayout);
		m_moreScrollView.setVisibility(View.GONE);
		
		m_constToolPanel = new LinearLayout(this);
		m_constToolPanel.setOrientation(LinearLayout.VERTICAL);
		m_constToolPanel.setLayoutParams(wcwc);
		m_constToolPanel.setBackgroundColor(0);
		m_moreBtn = new ImageButton(this);
		m_moreBtn.setId(R.id.more_btn);
		m_moreBtn.setLayoutParams(wcwc);
		m_moreBtn.setImageResource(R.drawable.btn_1_2);
		m_moreBtn.setOnClickListener(this);
		m_constToolPanel.addView(m_moreBtn);

		FrameLayout.LayoutParams constToolLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
						| Gravity.LEFT);
		addContentView(m_constToolPanel, constToolLayout);
		// Set after addContentView, yet it still applies: the view holds this same params object
		// and reads the margin at its next layout pass.
		constToolLayout.bottomMargin = 15;
		
		m_dimentionViewPanel = (LinearLayout) findViewById(R.id.dimension_view_layout);
		m_dimView = new DimensionViewControl(this, m_dimentionViewPanel);
		// The dimension panel stays hidden until setVisibleDimView makes it visible.
		hideDimView();
		
		m_statusBar = (TextView) findViewById(R.id.status_bar);
		
		// Runs only after m_view and m_dimView exist, because both receive the saved state.
		if (savedInstanceState != null)
			restoreInstanceState(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Only the presence of the "new" key matters, not its value.
			if (bundle.containsKey("new")) {
				m_view.newPlan();
			} 
		} 
		
		myMainMenu = new MyMainMenu(this, PlanActivity.class, this);
		moreMenu = new MoreMainMenu(this);
	}
	
	@Override
	protected void onPause() {
		// Open dialogs are dismissed before the activity pauses so none outlives its window.
		if (_tipsDlg != null && _tipsDlg.isShowing())
			_tipsDlg.dismiss();
		if (m_progressDlg != null && m_progressDlg.isShowing())
			m_progressDlg.dismiss();
		if (m_externObjGrid != null) 
			m_externObjGrid.DismissProgressDialog();
		m_view.onPause();
		if (myMainMenu != null) 
			myMainMenu.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		m_view.onResume();
		m_dimView.onResume();
		// Tips show on every resume while the preference is true; the dialog can turn it off
		// through showTips(boolean).
		if (showTips()) {
			_tipsDlg = new TipsDlg(this, PlanActivity.class, this);
			_tipsDlg.show();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "PlanActivity.onSaveInstanceState");
		// Keys written here must match what restoreInstanceState reads back through RestoreContext
		// and restoreContext.
		m_view.SaveContext(outState);
		m_dimView.SaveContext(outState);
		super.onSaveInstanceState(outState);
	}

		
	private void restoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "PlanRoomActivity.restoreInstanceState");
		m_view.RestoreContext(savedInstanceState);
		m_dimView.restoreContext(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "PlanRoomActivity.onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "PlanRoomActivity.onOptionsItemSelected");
		// The room is updated before any menu handler runs, so menu actions see the current plan.
		m_view.UpdateRoom();
		if (myMainMenu.onOptionsItemSelected(item, moreMenu))
			return true;
		
		return super.onOptionsItemSelected(item);
	}
	
	public void setEnableUndoBtn(boolean enable) {
		m_undoBtn.setEnabled(enable);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; ids with no branch are ignored.
		if (v.getId() == R.id.paint_button) {
			m_view.onDrawBtn();
		} else if (v.getId() == R.id.edit_btn) {
			m_view.onEdit();
		} else if (v.getId() == R.id.magnet_btn) {
			m_view.onMagnet();
		} else if (v.getId() == R.id.move_button) {
			m_view.onMoveBtnClick();
		} else if (v.getId() == R.id.fit_button) {
			m_view.Fit(true);
		} else if (v.getId() == R.id.delete_btn) {
			m_view.onBtnDelete();
			// After a deletion, the delete image goes back to its unavailable state.
			toggleDeleteBtn(false);
		} else if (v.getId() == R.id.more_btn) {
			m_more = !m_more;
			toggleToolBar();
		} else if (v.getId() == R.id.undo_btn) {
			// Any open dimension edit is ended before undo changes the plan. The button state is
			// then re-read, because Execute may use up the last entry.
			onDimensionsDone();
			Undo undo = myApp.getUndo();
			if (undo != null) {
				undo.Execute();
				setEnableUndoBtn(myApp.isUndoExists());
				m_view.invalidate();
			}
		} else if (v.getId() == R.id.door_btn) {
			m_view.onDoor();
		} else if (v.getId() == R.id.btn_minus) {
			m_view.ZoomGridOut();
		} else if (v.getId() == R.id.btn_plus) {
			m_view.ZoomGridIn();
		} else if (v.getId() == R.id.exterior_view_btn) {
			Intent i = new Intent(this, GLExteriorActivity.class);
			Bundle extra = new Bundle();
			extra.putInt("Authentication", 1);
			i.putExtras(extra);
			startActivity(i);
			// finish() closes this screen after starting the viewer, and the finish override below
			// also calls m_view.finish.
			finish();
		} else if (v.getId() == R.id.interior_view_btn) { 
			Intent i = new Intent(this, GLInteriorActivity.class);
			Bundle bundle = new Bundle();
			// Boolean flag under this exact key for the interior viewer; the exterior branch
			// passes an int under "Authentication" instead.
			bundle.putBoolean("Don't Load Project", true);
			i.putExtras(bundle);
			startActivity(i);
			finish();
		} else if (v.getId() == R.id.full_screen_btn) {
			// Full-screen mode follows the toolbar's current visibility: a visible toolbar gets
			// hidden, and any other state gets shown.
			int visible = m_mainToolBar.getVisibility();
			if (visible == View.VISIBLE)
				fullScreen(true);
			else 
				fullScreen(false);
		} else if (v.getId() == R.id.obj3dBtn) {
			showObjectCategories();
		}
	}
	
    private void showObjectCategories() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.selectCategory3dObj);
		builder.setSingleChoiceItems(externObjCategoryAdapter, 
				-1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Kept in a field so onPause can dismiss the grid's progress dialog.
				m_externObjGrid = new ExternObjGrid(PlanActivity.this, which);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void fullScreen(boolean enable)
	{
		int visible;
		
		// Only the top toolbar is hidden, and the icon shows what the next tap will do.
		if (enable) {
			visible = View.GONE;
			m_fullScreenBtn.setImageResource(R.drawable.tabs_show_btn);
		} else {
			visible = View.VISIBLE;
			m_fullScreenBtn.setImageResource(R.drawable.tabs_hide_btn);
		}
		m_mainToolBar.setVisibility(visible);
	}
	
	public void toggleToolBar() {
		if (m_more) {
			m_basicScrollView.setVisibility(View.GONE);
			m_moreScrollView.setVisibility(View.VISIBLE);
			m_moreBtn.setImageResource(R.drawable.btn_2_2);
		} else {
			// The door button lives on the more strip, so door mode is reset when switching back
			// to the basic strip.
			m_view.resetDoorBtn();
			m_basicScrollView.setVisibility(View.VISIBLE);
			m_moreScrollView.setVisibility(View.GONE);
			m_moreBtn.setImageResource(R.drawable.btn_1_2);
		}
	}
	
	// A door button toggler;
	public void toggleDoorBtn(boolean isDoor) {
		if (m_doorBtn != null) {
			if (isDoor) {
				m_doorBtn.setImageResource(R.drawable.door_pressed);
			} else {
				m_doorBtn.setImageResource(R.drawable.door);
			}
		}
	}
	
	// A paint button toggler;
	public void togglePaintBtn(boolean check) {
		if (m_paintBtn != null) {
			if (check) {
				m_paintBtn.setImageResource(R.drawable.pencil_btn_pressed);
			} else {
				m_paintBtn.setImageResource(R.drawable.pencil_btn);
			}
		}
	}

	public void toggleMagnetBtn(boolean check) {
		if (m_magnetBtn != null) {
			if (check) {
				m_magnetBtn.setImageResource(R.drawable.magnet_pressed);
				// The toast appears only when the magnet is switched on.
				Toast.makeText(this, R.string.edge_magnet, Toast.LENGTH_SHORT).show();
			} else {
				m_magnetBtn.setImageResource(R.drawable.magnet_unpressed);
			}
		}
	}

	public void toggleEditBtn(boolean check) {
		if (m_editBtn != null) {
			if (check)
				m_editBtn.setImageResource(R.drawable.edit_btn_pressed);
			else 
				m_editBtn.setImageResource(R.drawable.edit_btn_unpressed);
		}
	}
	
	public void toggleMoveBtn(boolean check) {
		if (m_moveBtn != null) {
			if (check)
				m_moveBtn.setImageResource(R.drawable.zoom_pan_button_pressed);
			else 
				m_moveBtn.setImageResource(R.drawable.zoom_pan_button_unpressed);
		}
	}

	@Override
	public void onBackPressed() {
		MyApplication app = MyApplication.getInstance();
		// Undo is cleared before the save dialog opens and the default back action is not called
		// here. The screen closes only if the dialog returns RESULT_OK; on cancel it stays open
		// with undo already empty.
		app.clearUndo();
		Save();
	}	
	
	public void showDimView(float length, float angle) {
		// Updates values only; panel visibility is left to setVisibleDimView and hideDimView.
		m_dimView.setLength(length);
		m_dimView.setAngle(angle);
	}
	
	public void onDimensionsDone() {
		m_view.onDimensionsDone();
	}
	
	public void onDimensionsChanged(float length, float angle) {
		m_view.onDimensionsChanged(length, angle);
	}

	public void resetDimView() {
		m_dimView.setLength(0);
		m_dimView.setAngle(0);
	}
	
	public void showSBText(String text) {
		m_statusBar.setText(text);
	}
	
    
    protected void Save() {
    	Intent i = new Intent(this, SaveDataDlg.class);
    	Bundle b = new Bundle();
    	// EXIT=true goes with the request; the REQUEST_SAVE result decides whether back navigation
    	// proceeds.
    	b.putBoolean("EXIT", true);
    	i.putExtras(b);
    	startActivityForResult(i, REQUEST_SAVE);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
    	if (requestCode == REQUEST_SAVE) {
    		if (resultCode == Activity.RESULT_OK) {
    			// Calls the default back behaviour, which the onBackPressed override above skips.
    			super.onBackPressed();
    		}
    	} else if (requestCode == REQUEST_SETTINGS) {
    		onRefreshSettings();
    	} else if (requestCode == 4) {
        	// data is read only on RESULT_OK; getStringExtra returns null when "Email" is absent.
        	if (resultCode == RESULT_OK) {
        		String email = data.getStringExtra("Email");
            	MyApplication myApp = MyApplication.getInstance();
            	myApp.SendModel(this, email);
        	}
        }
	}
    
    // Receives the parse result of an extern object from the worker thread
	private Handler m_parseThreadHandler = new Handler() {
    	// Created at field initialisation on the main thread, so messages from the worker are
    	// handled on the UI thread where dialogs and views may be touched.
    	@Override
    	public void handleMessage(Message msg) {
    		if (m_progressDlg != null && m_progressDlg.isShowing()) 
    			m_progressDlg.dismiss();
    		// what 0 means success with the object in msg.obj; any other value means failure.
    		if (msg.what == 0) {
    		    Toast.makeText(PlanActivity.this, R.string.placeYourObjectInPlan, Toast.LENGTH_LONG).show();
    		    ExternObject obj = (ExternObject) msg.obj;
    			m_view.onSelectObjectFromGallery(obj);
    		} else {
				Toast.makeText(PlanActivity.this, "Parsing has faied", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "PlanActivity: Parsing has faied");
    		}
    	}
    };
    
    public void onSelectExternObject(ExternObject o) {
    	// The dialog is shown on the UI thread before the worker starts; the worker changes it
    	// only through runOnUiThread.
    	m_progressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.Loading));
    	final ExternObject obj = o;
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	// Remote objects are imported only when the application reports them not yet
		    	// loaded; local objects go straight to parsing.
		    	if (obj.remoteObject() && !myApp.isExternObjectLoaded(PlanActivity.this, obj.id()))
		    		myApp.importExternObject(PlanActivity.this, obj);
		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_progressDlg.setMessage("Parsing...");
					}
				});
		    	// OutOfMemoryError is caught so the failure message still reaches the handler and
		    	// the progress dialog is dismissed; other throwables are not caught.
		    	try {
			    	if (obj.Parse(PlanActivity.this)) {
			    		Message msg = new Message();
			    		msg.what = 0;
			    		msg.obj = obj;
			    		m_parseThreadHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = -1;
						m_parseThreadHandler.sendMessage(msg);
					}
		    	} catch (OutOfMemoryError e) {
					Log.e(TAG, "PlanActivity: obj.Parser() - OutOfMemory");
					Message msg = new Message();
					msg.what = -1;
					m_parseThreadHandler.sendMessage(msg);
		    	}
			}
		}).start();
    }
    
    
    private void onRefreshSettings() {
    	m_view.onRefreshSettings();
    }

	@Override
	public void finish() {
		// Runs on every finish, including the view-switch buttons, so the PlanView finishes before
		// the activity.
		m_view.finish();
		super.finish();
	}

	public void hideMainToolBar() {
		m_mainToolBar.setVisibility(View.GONE);
	}
	
	public void showMainToolBar() {
		m_mainToolBar.setVisibility(View.VISIBLE);
	}
	
	public void hideBasicToolBar() {
		m_basicScrollView.setVisibility(View.GONE);
	}
	
	public void hideMoreToolBar() {
		m_moreScrollView.setVisibility(View.GONE);
	}
	
	public void setMoreFlag(boolean set) {
		// Only the flag changes; toggleToolBar must be called to show the matching strip.
		m_more = set;
	}

	public void hideDimView() {
		m_dimentionViewPanel.setVisibility(View.GONE);
	}
	
	public void enableDimView(boolean enable) {
		m_dimView.setEnable(enable);
	}
	
	public void setVisibleDimView(boolean editLength, boolean editAngle, 
			boolean btnDone, String text) {
		m_dimView.showEditLength(editLength, text);
		m_dimView.showEditAngle(editAngle);
		m_dimView.showBtnDone(btnDone);
		// The sub-controls are configured before the panel becomes visible.
		m_dimentionViewPanel.setVisibility(View.VISIBLE);
	}
	
	public void UpdateGridControl(float scale) {
		// Forwards the grid scale to the grid control's display.
		m_gridScaleControl.showScale(scale);
	}
	
	public void toggleDeleteBtn(boolean enable) {
		if (enable)
			m_deleteBtn.setImageResource(R.drawable.ic_delete);
		else 
			m_deleteBtn.setImageResource(R.drawable.ic_delete_disable);
	}

	@Override
	public boolean showTips() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when the key is missing, so tips show until the user turns them off.
		return pref.getBoolean("ShowPlanActivityTips", true);
	}

	@Override
	public void showTips(boolean enable) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Editor e = pref.edit();
		e.putBoolean("ShowPlanActivityTips", enable);
		// commit writes synchronously, so the next showTips() call reads the new value.
		e.commit();
	}
	
}
