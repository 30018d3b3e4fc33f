/*
 * Runs a full-screen wall-texture editor: a CanvasView fills the window, and two tool panels, a
 * more/less button and a done button are layered over it. All buttons report to onClick. It first
 * clears the draw and eraser modes, then acts on the view id. Images from the gallery, camera,
 * colour picker, texture catalogue or a URL download all reach the canvas through addBitmap or
 * createColorBitmap. The m_more flag picks which panel is visible, and toggleToolPanels keeps the
 * panels, the more-button image and the tile and blur toggles in step with it.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Registers itself as the click listener for every button, the colour listener for
 * ColorPickerDialog and the tips-preference callback for TipsDlg.
 */
public class CanvasActivity extends Activity implements View.OnClickListener, ColorPickerDialog.OnColorChangedListener, ITipsDlg
{   	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult branches on them, so each
	 * must stay distinct.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int CAMERA_PIC_REQUEST = 2;
	private static final int CAMERA_API_PIC_REQUEST = 3;
	private static final int PAINT_CANVAS_REQUEST = 4;

	static final String TAG = "MyRoom";	
	MyApplication myApp;
	CanvasView myView;
	ImageButton m_moveBtn;
	ImageButton m_undoBtn;
	ImageButton m_galleryButton;
	ImageButton m_pickColorBtn;
	LinearLayout bottomPanel;
	ImageButton m_drawBtn;
	ImageButton m_eraserBtn;
	ImageButton m_moreBtn;
	ImageButton m_doneBtn;	
	ToggleButton m_tileBtn;
	ToggleButton m_blurBtn;
	ImageButton m_cameraBtn;		
	ImageButton m_deleteImageBtn;	
	ImageButton m_rotateImageBtn;
	ImageButton  m_textureGalleryBtn;	
	ImageButton m_downImageBtn;
	ImageButton m_stretchBtn;
	final int buttonSize = 60;
	
	/**
	 * Drawing and erasing flags. onClick resets both on every tap before it handles the button.
	 */
	boolean m_drawMode = false;
	boolean m_eraser = false;
	/**
	 * True while the image tools panel is shown instead of the basic tools panel.
	 */
	boolean m_more = false;
	TipsDlg _tipsDlg;
	View m_basicToolPanel;
	View m_imageToolsPanel;
	/**
	 * Built with the instance and reused by every texture-category dialog.
	 */
	TextureCategoriesAdapter textureCategoryAdapter = new TextureCategoriesAdapter(this);
	String m_imageCameraPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		Log.d(TAG, "MyCanvasActivity.onCreate");
		
        myApp = MyApplication.getInstance();  
        
        // Android only accepts window features before content is set, so this must precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        ViewGroup.LayoutParams fpfp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        myView = new CanvasView(this);	         
        myView.setId(R.id.canvas_view);        
        myView.setLayoutParams(fpfp);
        // ARGB colour whose alpha byte 0x35 lets most of the background show through the tint.
        myView.setBackgroundColor(0x3500FFFF);
        myView.setFocusableInTouchMode(true);                
        
        // The canvas becomes the bottom layer. Each later addContentView call stacks another view
        // on top of it in call order.
        setContentView(myView, fpfp);        
        
        View v;
        FrameLayout.LayoutParams basicToolsLayout;  
        FrameLayout.LayoutParams imageToolsLayout;
        
        // Inflated without a parent, so its placement comes from the FrameLayout params given to
        // addContentView below.
        v = LayoutInflater.from(this).inflate(R.layout.canvas_basic_tools_panel, null);
        
        ScrollView basicToolScrollView = (ScrollView) v.findViewById(R.id.basic_scroll_view);
        basicToolScrollView.setSmoothScrollingEnabled(true);
        basicToolScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        basicToolScrollView.setScrollbarFadingEnabled(true);
        basicToolScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        m_basicToolPanel = v.findViewById(R.id.basic_tool_panel);
        
        m_cameraBtn = (ImageButton) v.findViewById(R.id.camera_btn);
        m_cameraBtn.setOnClickListener(this);
        
        m_galleryButton = (ImageButton) v.findViewById(R.id.canvas_gallery_button);        
        m_galleryButton.setOnClickListener(this); 
        
        m_pickColorBtn = (ImageButton) v.findViewById(R.id.pick_color_btn);        
        m_pickColorBtn.setOnClickListener(this);
        
        m_drawBtn = (ImageButton) v.findViewById(R.id.paint_button);        
        m_drawBtn.setOnClickListener(this);
        
        m_eraserBtn = (ImageButton) v.findViewById(R.id.eraser_button);        
        m_eraserBtn.setOnClickListener(this);
        
        m_moveBtn = (ImageButton) v.findViewById(R.id.move_button);        
        m_moveBtn.setOnClickListener(this);
        
        // Sets the initial unpressed image, so it can only run after m_moveBtn is assigned.
        toggleMoveBtn(false);
        
        m_textureGalleryBtn = (ImageButton) v.findViewById(R.id.textureGalleryBtn);        
        m_textureGalleryBtn.setOnClickListener(this);
        
        basicToolsLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.LEFT);
        
        addContentView(v, basicToolsLayout);
        
        v = LayoutInflater.from(this).inflate(R.layout.canvas_image_tools_panel, null);
        
        ScrollView imageToolScrollView = (ScrollView) v.findViewById(R.id.canvas_image_scroll_panel);
        imageToolScrollView.setSmoothScrollingEnabled(true);
        imageToolScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Unlike the basic panel, this panel's scrollbar stays visible instead of fading.
        imageToolScrollView.setScrollbarFadingEnabled(false);
        
        m_imageToolsPanel = v.findViewById(R.id.canvas_image_tool_panel);
        
        m_deleteImageBtn = (ImageButton) v.findViewById(R.id.deleteImageBtn);
        m_deleteImageBtn.setOnClickListener(this);
        
        m_rotateImageBtn = (ImageButton) v.findViewById(R.id.rotateImageBtn);
        m_rotateImageBtn.setOnClickListener(this);
        
        m_stretchBtn = (ImageButton) v.findViewById(R.id.stretch_btn);
        m_stretchBtn.setOnClickListener(this);
        
        m_tileBtn = (ToggleButton) v.findViewById(R.id.tile_btn);
        m_tileBtn.setOnClickListener(this);        
        // Reads myView.mSelItem, so it depends on myView being created above.
        initTileBtn();
       
        m_blurBtn = (ToggleButton) v.findViewById(R.id.blur_btn);
        m_blurBtn.setOnClickListener(this);               
        initBlurBtn();
        
        m_downImageBtn = (ImageButton) v.findViewById(R.id.downImageBtn);
        m_downImageBtn.setOnClickListener(this);
                
        m_undoBtn = (ImageButton) v.findViewById(R.id.undo_btn);
        m_undoBtn.setImageResource(R.drawable.undo_btn_selector);
        m_undoBtn.setOnClickListener(this);
        // Undo starts disabled. enableUndoBtn and disableUndoBtn flip it later.
        m_undoBtn.setEnabled(false);
        
        imageToolsLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.LEFT);
        addContentView(v, imageToolsLayout);
        
        // Hidden until m_more becomes true through toggleToolPanels.
        m_imageToolsPanel.setVisibility(View.GONE);
        
        // Created in code, so the id is assigned here to let onClick match R.id.more_btn.
        m_moreBtn = new ImageButton(this);
        m_moreBtn.setId(R.id.more_btn);
        m_moreBtn.setImageResource(R.drawable.btn_1_2);
        m_moreBtn.setOnClickListener(this);
        FrameLayout.LayoutParams moreBtnLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
        		FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        addContentView(m_moreBtn, moreBtnLayout);                
                
        m_doneBtn = new ImageButton(this);
        m_doneBtn.setId(R.id.done_button);        
        m_doneBtn.setImageResource(R.drawable.ok_btn);
        m_doneBtn.setOnClickListener(this);        
        FrameLayout.LayoutParams btnDoneLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
        		FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        btnDoneLayout.topMargin = 10;
        addContentView(m_doneBtn, btnDoneLayout);
        
 		// Only logged, used for nothing else.
 		long availMem = Utils.availMem(this);
		Log.d(TAG, "CanvasActivity.OnCreate available memory: " + availMem);				
		
	}
	
	/**
	 * Changes only the button image and keeps no state of its own.
	 */
	public void toggleMoveBtn(boolean check)
	{
		if(check)
			m_moveBtn.setImageResource(R.drawable.zoom_pan_button_pressed);
		else
			m_moveBtn.setImageResource(R.drawable.zoom_pan_button_unpressed);
	}
	
	/**
	 * Commits the texture, then calls the base onBackPressed directly, so this class's override
	 * and myView.onBackPressed are skipped.
	 */
	protected void DoneWallTexture()
	{	
		myView.DoneWallTexture();	
		super.onBackPressed();
	}
	
	/**
	 * Resets the view, then empties its item list through InitActivity.
	 */
	protected void ClearWall()
	{	
		myView.Reset();
		InitActivity();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.d(TAG, "MyCanvasActivity.onSaveInstanceState");		
		// The view's own state is written into the same bundle that onRestoreInstanceState hands
		// back.
		myView.SaveState(outState);		
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "MyCanvasActivity.onRestoreInstanceState");
		if(savedInstanceState != null)
		{
			myView.RestoreState(savedInstanceState);
		}		
	}
	
	protected void InitActivity()
	{		
		// Mutates the view's item list directly.
		myView.mCanvasItems.clear();		
	}	
	 
	protected void BrowseGallery() 
	{
		// Picks from external image storage through a chooser. The content URI comes back as
		// SELECT_PICTURE.
		Intent intent =  new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	     startActivityForResult(
	    		 Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}
	 
	 @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {         
		 // Cancelled or failed results are ignored for every request code.
		 if(resultCode == RESULT_OK)
		 {		 
			 Bitmap bm;
			 if (requestCode == SELECT_PICTURE)
			 {	
				 	Uri selectedImageUri = data.getData();
		             // getPath turns the content URI into a file path through MediaStore. It
		             // yields null when the query returns no cursor, and that value is still
		             // handed to addBitmap before the log.
		             String bmpPath = getPath(selectedImageUri);	
		             myView.addBitmap(bmpPath);		          
					 // Adding a gallery image switches to the image tools so it can be edited
					 // right away.
					 m_more = true;
					 toggleToolPanels();
					 if(bmpPath != null)
						 Log.d(TAG, "MyCanvasActivity.BrowseGallery: " + bmpPath);
					 else
						 Log.d(TAG, "MyCanvasActivity.BrowseGallery: selectedImagePath is null");
					 
		    }else if(requestCode == CAMERA_PIC_REQUEST)
		     {   
		    	 // Prefers the bitmap under the "data" extra. Only when it is missing does the
		    	 // code fall back to the full image in the temp file.
		    	 if(data != null) 
				 {
					Bundle aBundle = data.getExtras();		   	
					
					if( aBundle != null)
					{					
						bm = (Bitmap) aBundle.get("data");						
						if(bm != null)
						{
							myView.addBitmap(bm, TextureContent.BmpType.CAMERA_PICTURE);
							Log.d(TAG, "data.getExtras(): resolution of bitmap: " + bm.getWidth() + ", " + bm.getHeight());
							// Returns when the extras held a bitmap, so the file fallback and
							// media scan below are skipped.
							return;
						}
					}
					
				 }
		    	 				    	 
		    	 // The same temp file onClick passed as EXTRA_OUTPUT when launching the camera.
		    	 File file = myApp.getTempFile(this, getPackageName());
		    	 bm = Utils.decodeFile(file.getPath());		    	 
				 if(bm != null)
				 {	
					 myView.addBitmap(bm, TextureContent.BmpType.CAMERA_PICTURE);
					 Log.d(TAG, "file: resolution of bitmap: " + bm.getWidth() + ", " + bm.getHeight());
				 }
				 
				 // Asks the media scanner to scan the new photo so it appears in the gallery.
				 MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, null, null);					 					
		     
		     }else if(requestCode == CAMERA_API_PIC_REQUEST)
		       {
		    	   // This result carries a file path under the "path" extra instead of a bitmap.
		    	   Bundle bundle = data.getExtras();		
		    	   if(bundle != null)
		    	   {		    		   
		    		   	String bmpPath = (String)bundle.get("path");
		    		   	myView.addBitmap(bmpPath);		    		   		    		   
		    	   }		    		   
		       
		       }else if(requestCode == PAINT_CANVAS_REQUEST)
		       {		    	   		    	 
		    	   // Nothing to add here; the canvas only needs a redraw.
		    	   myView.invalidate();
		       }
		 }
	 }
	 
	 /**
	  * Picks a source in a fixed order: an in-memory image, then a URL download when there is
	  * neither a resource id nor a path, then the resource id, and finally the file path. For
	  * example, an item with no image, resId 0 and an imagePath set falls through to the last
	  * branch.
	  */
	 public void onSelectTexturePattern(TexturesGridItem item)
	 {
		 Log.d("Test", "CanvasActivity.onSelectTexturePattern: item.image = " + item.image);
		 if(item.image != null)		 
		 {				
			myView.addBitmap(item.image);			
		 }
		 else if(item.resId == 0 && item.imagePath == null)
		 {
			if(item.url != null)
			{		
				final String url = item.url;
				// Fixed file name, so each download overwrites the previous one.
				m_tempImagePath = myApp.MyRoomDir(this) + "/texture_download.png";
				
				// download on a worker thread, the handler adds the bitmap on the UI thread
				new Thread(new Runnable() 
				{					
					@Override
					public void run() 
					{
						// Only a successful import posts message 0. A failed download adds nothing
						// and shows nothing.
						if(myApp.importFileFromURL(me, url, m_tempImagePath))
						{						
							m_handler.sendEmptyMessage(0);
						}
					}				
				}).start();
			}
		 }
		 else if(item.resId > 0)
		 {		    
			 myView.addBitmap(item.resId);
		 }
		 else
			myView.addBitmap(item.imagePath);
	 }
	 
	 /**
	  * Written on the UI thread before the worker starts, then read by the handler once the
	  * download ends.
	  */
	 private String m_tempImagePath;
	 
	 /**
	  * Created during activity construction on the main thread, so handleMessage runs there and
	  * may touch myView.
	  */
	 private Handler m_handler = new Handler()
	 {
		 @Override
		 public void handleMessage(Message msg)
		 {
			 if(msg.what == 0)
			 {	
				 Bitmap bmp = Utils.readBitmap(m_tempImagePath);
				 myView.addBitmap(bmp);
			 }
		 }
	 };	 
	 
	 /**
	  * Lets anonymous inner classes pass the activity where "this" would mean the inner object.
	  */
	 final CanvasActivity me = this;
	 /**
	  * Reads the Media.DATA column of the first row. managedQuery ties the cursor to the
	  * activity's lifecycle.
	  */
	 private String getPath(Uri uri)
	 {
	        String path = null;
	        String[] projection = { Media.DATA };
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        if(cursor != null)
	        {	            
	 	            int column_index = cursor
	            		   .getColumnIndexOrThrow(Media.DATA);
	 	            cursor.moveToFirst();
	 	            path = cursor.getString(column_index);	            
	        }
	        return path;
	 } 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Drops anything the base class added, so the menu holds only canvas_menu.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.canvas_menu, menu);
		return true;
	}
	
	/**
	 * Mirrors the selected item's tile flag, or unchecked when nothing is selected.
	 */
	private void initTileBtn()
	{
		if(myView.mSelItem != null)
		{
			boolean tile = myView.mSelItem.m_tile;	
			m_tileBtn.setChecked(tile);
		}
		else
			m_tileBtn.setChecked(false);
	}
	
	/**
	 * Same sync as initTileBtn, for the blur flag.
	 */
	private void initBlurBtn()
	{
		if(myView.mSelItem != null)
		{
			boolean blur = myView.mSelItem.m_isBlur;
			m_blurBtn.setChecked(blur);
		}
		else
		m_blurBtn.setChecked(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true. Unknown ids take the base class's result.
		boolean res = true;
		
		switch (item.getItemId())
		{        
			case R.id.tips:
				showTipsDlg();
				break;	
				
			case R.id.clear_wall:
				ClearWall();
				break;
				
			case R.id.clear_graffiti:
				myView.clearGraffiti();
				break;
						
			case R.id.help:
			{				
				Intent i = new Intent(this, ShowHelp.class);
				startActivity(i);
				break;
			}			
		
			
			default:
		    	res = super.onOptionsItemSelected(item);
			break;
		}
		
		return res;		 
	}
	
	public void showTipsDlg()
	{
		// A new dialog each call. It is kept in _tipsDlg so onPause can dismiss it.
		_tipsDlg = new TipsDlg(this, CanvasActivity.class, this);
		_tipsDlg.show();
	}
	
	private void rotateImage()
	{
		if(myView.mSelItem != null)
		{
			myView.rotateImage();
	        myView.invalidate();	
		}
		else
			showError(R.string.NoImageSelected);
	}	
	
	public void EnableFitButton(boolean b)
	{
		m_stretchBtn.setEnabled(b);
	}
	
	/**
	 * Same reset as ClearWall but keeps the canvas items.
	 */
	public void FitWallToCanvas()
	{
		myView.Reset();
	}	
	
	public void ChooseColor()
	{	
		int color;
		
		// -1 here means no colour has been confirmed yet, so the canvas's current colour seeds the
		// picker.
		if(myApp.lastCanvasColor == -1)		
			color = myView.getCanvasColor();			    
		else
			color = myApp.lastCanvasColor;		
			
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, new AmbilWarnaDialog.OnAmbilWarnaListener()
		{
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color)
				{		 			
					// Fills the canvas with the chosen colour, opens the image tools, and stores
					// the colour so the next picker starts from it.
					myView.createColorBitmap(color);
					m_more = true;
 					toggleToolPanels();
 					myView.resetMoveCanvas();
 					myApp.lastCanvasColor = color;
				}
					
				@Override
				public void onCancel(AmbilWarnaDialog dialog)
				{			
					// cancel was selected by the user
				}
		});
		
		dialog.show();
		
    }
		
	@Override
	public void onClick(View v)
	{		
		// Every tap leaves draw and erase mode first. Because of this, the toggles below on
		// paint_button and eraser_button always turn the mode on, so each paint tap opens the
		// colour picker.
		m_eraser = false;
		m_drawMode = false;
		myView.setEraseGrafiti(false);		
		m_eraserBtn.setImageResource(R.drawable.eraser);
		m_drawBtn.setImageResource(R.drawable.brush_btn);
		myView.resetMoveCanvas();
		
		switch (v.getId())
		{    		
			case R.id.camera_btn:
			{					 				 	
			    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // The camera writes its full-size image to this temp file, which onActivityResult
			    // reads back when no bitmap comes in the extras.
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(myApp.getTempFile(this, getPackageName())));
			    startActivityForResult(intent, CAMERA_PIC_REQUEST);
				break;
			}
			
			case R.id.canvas_gallery_button:
			{				
				BrowseGallery();
				break;
			}   
			
			case R.id.paint_button:
			{
				m_drawMode = !m_drawMode;
				if(m_drawMode)
				{
					m_drawBtn.setImageResource(R.drawable.brush_btn_pressed);
				}
				else
				{
					m_drawBtn.setImageResource(R.drawable.brush_btn);
				}
				if(m_drawMode)
				{		
					int color = myView.getPaintColor();		
					ColorPickerDialog dlg = new ColorPickerDialog(this, this, color);
					dlg.show();
				}
				break;
			}
			
			case R.id.pick_color_btn:
			{
				ChooseColor();
				break;
			}
			
			case R.id.eraser_button:
			{
				// Erasing also sets m_drawMode, while the brush image is reset so only the eraser
				// looks pressed.
				m_eraser = !m_eraser;
				m_drawBtn.setImageResource(R.drawable.brush_btn);
				myView.setEraseGrafiti(m_eraser);	
				if(m_eraser)
				{
					m_drawMode = true;
					m_eraserBtn.setImageResource(R.drawable.eraser_pressed);
				}
				else
				{
					m_drawMode = false;
					m_eraserBtn.setImageResource(R.drawable.eraser);
				}
					
				break;
			}
			
			case R.id.done_button:
			{
				DoneWallTexture();
				break;
			}
				
			case R.id.undo_btn:
			{
				myView.undo();
				break;
			}
			
			case R.id.more_btn:
			{
				m_more = !m_more;
				// Closing the image tools also deselects the item, so no selection stays
				// highlighted.
				if(!m_more)
				{				
					myView.mSelItem = null;
					myView.invalidate();
				}
				toggleToolPanels();				
				myView.resetMoveCanvas();
				break;				
			}
			
			case R.id.move_button:
			{
				myView.onMoveBtn();
				break;
			}
				
			case R.id.stretch_btn:
			{	
				// Stretch, tile, blur, down and delete all need a selected item. Otherwise they
				// show the NoImageSelected message.
				if(myView.mSelItem != null)
					myView.Stretch();
				else
					showError(R.string.NoImageSelected);
				break;
			}
			
			case R.id.textureGalleryBtn:
			{				
				showTextureCategories();			    
				break;
			}
			
			case R.id.rotateImageBtn:
			{
				rotateImage();
				break;
			}
			
			case R.id.tile_btn:
			{
				// Flips the item's tile flag. initTileBtn then resets the toggle to match the
				// model, which undoes the button's own toggle when nothing is selected.
				if(myView.mSelItem != null)
				{
					boolean tile = myView.mSelItem.m_tile; 
					tile = !tile;
					myView.mSelItem.setTile(tile);
					myView.invalidate();					
				}
				else
					showError(R.string.NoImageSelected);	
				
				initTileBtn();			
				break;
			}
			
			case R.id.blur_btn:
			{				
				if(myView.mSelItem != null)
				{
					// Flips the blur flag, then initBlurBtn aligns the toggle with the item as in
					// the tile case.
					boolean blur = myView.mSelItem.m_isBlur;
					blur = !blur;
					
					myView.mSelItem.setBlur(blur);					
					myView.invalidate();					
				}
				else
				{
					showError(R.string.NoImageSelected);
				}				
				
				initBlurBtn();
				break;
			}
			
			case R.id.downImageBtn:
			{
				if(myView.mSelItem != null)
				{
					myView.downSelectedItem();						
				}
				else
				{
					showError(R.string.NoImageSelected);
				}
				break;
			}
			
			case R.id.deleteImageBtn:
			{
				if(myView.mSelItem != null)
				{		
					myView.deleteSelectedImage();
					myView.invalidate();					
				}
				else
				{
					showError(R.string.NoImageSelected);
				}
			}
			
			default:
			break;
		}
		
	}
	
	private void showTextureCategories()
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_category_of_texture);
		// -1 preselects no row. The tapped index is passed on to TexturesGrid as the category.
		builder.setSingleChoiceItems(textureCategoryAdapter, -1, new DialogInterface.OnClickListener()
		{		    	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				new TexturesGrid(me, which);
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();		
	}

	@Override
	public void colorChanged(int color)
	{
		// Called by ColorPickerDialog and sets the brush colour on the view.
		myView.changeColor(color);
	}
	
	@Override
	protected void onPause()
	{
		// The tips dialog is closed on pause. onResume shows a new one while the preference still
		// allows it.
		if(_tipsDlg != null && _tipsDlg.isShowing())
		{		 
			_tipsDlg.dismiss();
			_tipsDlg = null;			
		}
		// The view pauses before the base class so it can stop its work while the activity is
		// still active.
		myView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// Shown on every resume until the user turns the preference off through TipsDlg.
		if(showTips())
			showTipsDlg();
		myView.onResume();
		super.onResume();
	}
	
	public void showImageTools()
	{		
		m_more = true;
		toggleToolPanels();		
	}
	
	private void toggleToolPanels()
	{
		if(m_more)
		{						
			m_basicToolPanel.setVisibility(View.GONE);
			m_imageToolsPanel.setVisibility(View.VISIBLE);
			m_moreBtn.setImageResource(R.drawable.btn_2_2);
			myView.resetMoveCanvas();
			// Refreshes the tile and blur toggles for whatever item is selected when the image
			// tools open.
			initTileBtn();
			initBlurBtn();			
		}
		else
		{
			m_moreBtn.setImageResource(R.drawable.btn_1_2);
			m_basicToolPanel.setVisibility(View.VISIBLE);
			m_imageToolsPanel.setVisibility(View.GONE);
		}		
	}
	
	private void showError(int resId)
	{
		Toast.makeText(this, getString(resId), 1000).show();
	}
	
	public void enableUndoBtn()
	{
		m_undoBtn.setEnabled(true);
	}
	
	public void disableUndoBtn()
	{
		m_undoBtn.setEnabled(false);
	}
	
	@Override
	public boolean showTips()
	{
		// Defaults to true, so tips appear until the preference is first written.
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("ShowCanvasActivityTips", true);
	}	

	@Override
	public void showTips(boolean enable)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("ShowCanvasActivityTips", enable);
		// commit writes synchronously, so showTips() reads the new value right away.
		editor.commit();
	}	
	
	@Override
	public void onBackPressed()
	{
		// The view handles the back press first, then the base class finishes the activity.
		myView.onBackPressed();
		super.onBackPressed();
	}
}
