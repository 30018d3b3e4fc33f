/*
 * Edits the texture of one wall, floor, ceiling or wall plane, and rebuilds it. The constructor
 * takes the selection from MyApplication, works out the surface size in model units and loads a
 * working CanvasContent of image items and finger painting. onDraw fits that size into the view,
 * composes everything into an offscreen bitmap and blits it with the current pan and zoom. Touches
 * either go to the finger painter or drag, resize and pinch the selected item or the whole view,
 * and a snapshot is pushed to the undo buffer when each gesture starts. DoneWallTexture composes a
 * power-of-two texture and hands it, with the content, to the wall or plane. onPause frees the
 * bitmaps and clears myCanvas, so the next onDraw after onResume builds the offscreen canvas
 * again.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

/**
 * Registers itself as its own touch listener in the constructor; as IUndo it receives UndoExecute
 * when a snapshot taken by putUndo is popped.
 */
public class CanvasView extends View implements View.OnTouchListener, IUndo
{
	final String TAG = "MyRoom";
	
	/**
	 * Which part of the selected item a one-finger drag changes, chosen by findSelectedItem from
	 * where the touch falls against the item's borders.
	 */
	enum DRAG_MODE 
	{
		NONE,
		LEFT,
		RIGHT,
		TOP,
		BOTTOM,
		CENTER
	}

	/**
	 * The gesture in progress: DRAG and ZOOM change the selected item, MOVE_CANVAS and ZOOM_CANVAS
	 * change the view offset and zoom; any finger lifting sets it back to NONE.
	 */
	enum TOUCH_MODE
	{
		NONE,
		DRAG,
		ZOOM,
		MOVE_CANVAS,
		ZOOM_CANVAS;
	}
	
	TOUCH_MODE mTouchMode = TOUCH_MODE.NONE;

	CanvasItem 	    mSelItem = null;
	
	/**
	 * Only element 0 is ever read or written.
	 */
	DRAG_MODE[] 	mDragMode = new DRAG_MODE[1];
	
	// pinch to zoom
	private float 	oldDist = 0;
	private float 	newDist = 0;
	private float 	mZoom = 1; 			// zoom factor: 1(100%), 0.5(50%),1.5(150%), and so on
	
	/**
	 * Pan offset in screen pixels, added to the margins when the offscreen bitmap is blitted and
	 * when touches are hit-tested.
	 */
	private float 	mOffsetX = 0, mOffsetY = 0;  
	/**
	 * Centering margins, set once when onDraw creates the offscreen canvas.
	 */
	private int 	mMarginY = 0, mMarginX = 0;
	
	/**
	 * Offscreen bitmap size in pixels, which is the wall scaled uniformly to fit the view; item
	 * positions and sizes are stored in this pixel space.
	 */
	int m_widthDraw;
	int m_heightDraw;
	
	/**
	 * Edits go into this working content and reach the wall or plane only in DoneWallTexture.
	 */
	CanvasContent 		m_canvasContent = null;
	
	Vector<CanvasItem> 	mCanvasItems = null;		// canvas items: text or image

	/**
	 * Floor or ceiling outline with each point's x and y swapped from app.mContour.
	 */
	Vector<PointF>		mContour = null;

	/**
	 * Stays -1 when no wall is selected; the wall-dependent fields are then left unset and
	 * m_widthWall stays zero, so onDraw returns before drawing.
	 */
	int m_iSelectedWall = -1;
	
	WallLocation m_wall;
	
	Plane	mPlane = null;
	
	CanvasActivity	 	 myCanvasActivity;

	
	MyApplication app;

	// variables for drawing the whole texture
    float m_widthWall;
    float m_heightWall;
    /**
     * Draws into mCanvasBmp; null means onDraw must rebuild the offscreen bitmap.
     */
    Canvas myCanvas;
    Paint m_paint = new Paint();

    RectF rcDoor = new RectF();
    
    public CanvasView(Context context) 
    {
        super(context);
         
         // The context must be a CanvasActivity, or this cast throws ClassCastException.
         myCanvasActivity = (CanvasActivity)context;
        
         app = MyApplication.getInstance();
         
         m_iSelectedWall = app.getSelectedWallIndex();
         
         setOnTouchListener(this);

         // let the view take focus in touch mode
         setFocusableInTouchMode (true);
         setFocusable (true);
         
         mDragMode[0] = DRAG_MODE.NONE;
         
         Log.d(TAG, "CanvasView.constructor m_iSelectedWall=" + m_iSelectedWall);
         
         if (m_iSelectedWall != -1)		// wall 
         {
        	 m_wall = app.getWallLocationAt(m_iSelectedWall); 
        	 
        	 int iPlane = app.getSelectedPlaneIndex();
        	 Log.d(TAG, "MyCanvasView.constructor iPlane=" + iPlane);
        	 if (iPlane != -1)	// plane
        	 {
        		 Plane[] planes = m_wall.getPlanes(); 
        		 mPlane = planes[iPlane];
        		 // Only the left plane has its horizontal position mirrored, which drawDoors
        		 // applies.
        		 mReverse = iPlane == WallLocation.iLeftPlane;
        	 }
        	 
             // get wall's width and height
            if (m_iSelectedWall == MyApplication.m_iFloor || m_iSelectedWall == MyApplication.m_iCeiling)	// ceiling or floor
            {
            	if ( !app.mContour.isEmpty() )
            	{
    				mContour = new Vector<PointF>(); 

    				int nVert = app.mContour.size();
                
    				// from model coordinates to view coordinates
                	for (int i=0; i<nVert; i++)
    				{
    					PointF v = app.mContour.get(i);
    					mContour.add( new PointF(v.y, v.x) );
    				}
    				
    				// -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive
    				// float and would be a wrong start for a maximum. For example, the contour
    				// (0,0),(4,0),(4,3) swaps to (0,0),(0,4),(3,4), giving x in 0..3 and y in
    				// 0..4, so the width is 3 and the height is 4.
    				minY=Float.MAX_VALUE; minX=Float.MAX_VALUE;
    				maxY=-Float.MAX_VALUE; maxX=-Float.MAX_VALUE;
    			
    				for (int iVert=0; iVert<nVert; iVert++)
    				{
    					PointF pt = mContour.get(iVert);
    					minX=Math.min(minX,pt.x); minY=Math.min(minY,pt.y);
    					maxX=Math.max(maxX,pt.x); maxY=Math.max(maxY,pt.y);
    				}

					m_widthWall = maxX - minX;
					m_heightWall = maxY - minY;
            	}
            	else
            	{
                	// Without a contour the rect's axes are swapped, as in the contour case, and
                	// minX and minY keep their default of zero, so modelToView only scales.
                	RectF rect = m_wall.getRect();
                	
                	m_heightWall  = Math.abs(rect.right - rect.left);
                	m_widthWall = Math.abs(rect.bottom - rect.top);
            	}
            }
            else
            {
                m_widthWall  = m_wall.getWidth();
                m_heightWall = m_wall.getHeight();
            }
            
            // Make a copy of wall CanvasContent and Canvas
        	CanvasContent	canvasContent = null;
        	if ( mPlane != null )
        	{
        		canvasContent = mPlane.getCanvasContent();
        	}
        	else
        	{
        		canvasContent = m_wall.getCanvasContent();
        	}
            	
            // When the wall or plane has no content, empty lists and a fresh painter are used
            // instead.
            if (canvasContent != null)
            {
                m_canvasContent = new CanvasContent(canvasContent);
                
                mCanvasItems = m_canvasContent.getCanvasItems();
                
                mFingerPainter = m_canvasContent.getFingerPainter();
            }
            else
            {
                m_canvasContent = new CanvasContent();
                mCanvasItems = new Vector<CanvasItem>();
    			mFingerPainter = new FingerPainter();
            }

            // The content may hold null lists; making both non-null here lets onDraw, touch
            // handling and undo use them without checks.
            if (mCanvasItems == null)
            {
            	mCanvasItems = new Vector<CanvasItem>();
            }
            
            if (mFingerPainter == null)
            {
            	mFingerPainter = new FingerPainter();
            }
            
            m_paint.setAntiAlias(true);
            m_paint.setDither(true);
            m_paint.setFilterBitmap(true);
            
            // A selected plane's color overrides the wall color.
            m_color = m_wall.getColor();
            
            if (mPlane != null)
            {
            	m_color = mPlane.getColor();
            }
         }
         
         mContourPaint.setColor(Color.BLUE);
         mContourPaint.setStrokeWidth(2);
         
         mPlanPaint.setColor(Color.GREEN);
         mPlanPaint.setStrokeWidth(2);
         
         // Background bitmap
         if (m_bmpBackground == null)
         {
        	 // Loaded here for first use, and loaded again in onResume after onPause has released
        	 // them.
        	 m_bmpBackground = Utils.getBitmapByResourceID(myCanvasActivity, R.drawable.background_wall);
         }
          
         if (doorBmp == null)
         {
        	 doorBmp = Utils.getBitmapByResourceID(myCanvasActivity, R.drawable.open_door);
         }
    }
    
    int m_color;
    Bitmap	 m_bmpBackground;
    
    // for door cut out
    Bitmap  doorBmp;
    Rect	doorRectSrc = new Rect();
    RectF	doorRectDst = new RectF();
    Vector<PointF> m_doors;		// 2D coordinates in wall coordinate system
	
    /**
     * Sizes everything lazily on the first draw, because the view size is only known here.
     * Example: a view of 800x600 and a wall of 4x2 give sx = 200 and sy = 300, so the scale is
     * 200, the bitmap is 800x400, mMarginY is 100 and mMarginX is 0.
     */
    @Override
    protected void onDraw(Canvas canvas) 
    {
    	try
    	{
    		int widthCanvas = canvas.getWidth(); 
      		int heightCanvas = canvas.getHeight(); 
      		
      		// Both bitmaps are null between onPause and onResume; nothing is drawn then.
      		if (m_bmpBackground == null || doorBmp == null)
    			return;
      		
    		// Create canvas bitmap
    		if (myCanvas == null)		// canvas bitmap
    		{
    			// A zero wall dimension would make the float scale infinite.
    			if (m_widthWall == 0 || m_heightWall == 0)
    			{
    				return;
    			}
    			
                float sx = widthCanvas  / m_widthWall;		// horizontal scale
                float sy = heightCanvas / m_heightWall;		// vertical scale
                
                mScale = Math.min(sx,sy);
                
                m_widthDraw  = (int)(mScale*m_widthWall);		// canvas bitmap width
                m_heightDraw = (int)(mScale*m_heightWall);		// canvas bitmap height
                
                if (m_widthDraw == 0 || m_heightDraw == 0)
                {
                	return;
                }

                mMarginY = (heightCanvas - m_heightDraw) / 2;
                mMarginX = (widthCanvas  - m_widthDraw)  / 2;
                
                // scale background bitmap to canvas size
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(m_bmpBackground, m_widthDraw,m_heightDraw, true);
                // The unscaled original is released and replaced, so later draws, getCanvasBitmap
                // and createColorBitmap use the background at offscreen size.
                m_bmpBackground.recycle();
                m_bmpBackground = scaledBitmap;
                
                // Create canvas bitmap
                mCanvasBmp = Bitmap.createBitmap(m_widthDraw, m_heightDraw,
                				Bitmap.Config.RGB_565);		
               
                myCanvas = new Canvas(mCanvasBmp);
    		}
    		
     		// Every frame repaints the whole offscreen bitmap in this order: background, items in
     		// list order (later items on top), the selection highlight, doors, finger painting,
     		// and then the plan and contour for a floor or ceiling.
     		myCanvas.drawBitmap(m_bmpBackground, 0, 0, null);
     		
     		// draw user's selected items
            int nItems = mCanvasItems.size();
            for (int i=0; i<nItems; i++) 
            {
                CanvasItem canvasItem = mCanvasItems.get(i);
                canvasItem.draw(myCanvas, myCanvasActivity);
            }
            
            if (mSelItem != null)
            	mSelItem.Highlight(CanvasView.this, myCanvas, mDragMode[0]);
            
            drawDoors(myCanvas);
            
            mFingerPainter.draw(myCanvas);
            
            if (m_iSelectedWall == MyApplication.m_iFloor || m_iSelectedWall == MyApplication.m_iCeiling)	// ceiling or floor
            {
            	drawPlan(myCanvas);
            
                if (mContour != null && !mContour.isEmpty())
                {
                	drawContour(myCanvas);
                }
            }
            
            // Zoom scales the destination from its top-left corner at margin plus offset. For
            // example, a zoom of 1.5 on an 800-pixel-wide canvas puts dst.right at 1200 plus the
            // offset and margin.
            src.left = 0;
            src.top  = 0;
            src.right = widthCanvas;
            src.bottom = heightCanvas;	
            
            dst.left = mOffsetX + mMarginX;
            dst.top  = mOffsetY + mMarginY;
            
            dst.right = widthCanvas*mZoom + mOffsetX + mMarginX;
            dst.bottom = heightCanvas*mZoom + mOffsetY + mMarginY;

            canvas.drawBitmap(mCanvasBmp, src, dst, m_paint);
    	}
    	catch(OutOfMemoryError e)
    	{
    		// Bitmap allocation can run out of memory; the error is caught here so the user gets a
    		// toast and the view does not crash.
    		Log.e(TAG, "CanvasView.onDraw(): OutOfMemoryError " + e);
    		e.printStackTrace();
    		Utils.showToast(myCanvasActivity, R.string.NotEnoughMemory);
    	}
    }
    
    private Paint	mContourPaint = new Paint(); 
	private Paint   mPlanPaint = new Paint();;

    float savedWidth;
    float savedHeight;
	private float startX;
	private float startY;
	
    Rect 	src   = new Rect();
    RectF	dst   = new RectF();

	private float mScale;

	float minX, minY, maxX, maxY;		// contour boundaries
	
	// Draw contour
	private void drawContour(Canvas myCanvas) 
	{
		// Draws the outline as segments from each point to the next; no segment is added from the
		// last point back to the first. The caller makes sure the contour has at least one point.
		PointF v = modelToView( mContour.get(0) );
		
		float startX = v.x;
		float startY = v.y;
		
		for (int i=1; i<mContour.size(); i++)
		{
			v = modelToView( mContour.get(i) );
			
			float stopX = v.x;
			float stopY = v.y;
			
			myCanvas.drawLine(startX, startY, stopX, stopY, mContourPaint);
			
			startX = stopX;
			startY = stopY;
		}
	}

	// Draw plan in the canvas corresponding to contour
	private void drawPlan(Canvas myCanvas) 
	{	
		// Draws the first two points of each wall as one line, swapped in x and y like the contour
		// and mapped through the same bounding box, so the plan lines up with the outline.
		MyApplication myApp = MyApplication.getInstance();
		
		int nWalls = myApp.getNumWalls();
		
		for (int i=0; i<nWalls; i++)
		{
			WallLocation  wl = app.getWallLocationAt(i);
			
			// swap coordinates x and y
			PointF[] points = wl.m_points;
			
			PointF 	 startPt = new PointF( points[0].y, points[0].x );
			PointF 	 stopPt  = new PointF( points[1].y, points[1].x );
			
			// Model to view coordinates
			PointF p1 = modelToView(startPt); 
			PointF p2 = modelToView(stopPt);
			
			// draw
			float startX = p1.x;
			float startY = p1.y;
			
			float stopX  = p2.x;
			float stopY  = p2.y;

			myCanvas.drawLine(startX, startY, stopX, stopY, mPlanPaint);
		}
	}
	
	// convert model 2D coordinates to pixel view coordinates
	private PointF modelToView(PointF modelPt) 
	{
		// Moves the bounding-box minimum to the origin, then scales into offscreen pixels; margins
		// are not added because the offscreen bitmap is drawn without them. Example: with the
		// minimum at (0,0) and a scale of 150, the point (3,4) maps to (450,600).
		PointF viewPt = new PointF();
		
		viewPt.x = (modelPt.x - minX) * mScale;
		viewPt.y = (modelPt.y - minY) * mScale;
		
		return viewPt;
	}
    
    
    /**
     * A door's center along the wall is its straight-line distance from the wall's first point.
     * The door bitmap is stretched to the configured door width and height and stands on the
     * bottom edge. Example: with a distance of 2, a door width of 0.8 and a scale of 100, the door
     * spans x = 160..240, and its top is m_heightDraw minus 100 times the door height.
     */
    private void drawDoors(Canvas canvas)
    {  
        m_doors = m_wall.getDoor();
        
    	for (int i=0; i<m_doors.size(); i++)
    	{
    		PointF pt = m_doors.get(i);

			PointF p1 = m_wall.m_points[0];
			
			float c = Utils.getLength(pt.x-p1.x, pt.y-p1.y);
    
			// Mirroring measures the position from the other end: a distance of 1 on a wall 5 wide
			// becomes 4.
			if (mReverse)
			{
				c = m_widthWall - c;
			}

			float doorWidth  = Settings.getDoorWidth(getContext());
			float doorHeight = Settings.getDoorHeight(getContext());
			
			float left  = c - doorWidth/2;
			float right = c + doorWidth/2;
			
			doorRectSrc.left = 0;
			doorRectSrc.top  = 0;
			doorRectSrc.right = doorBmp.getWidth();
			doorRectSrc.bottom = doorBmp.getHeight();
			
			doorRectDst.left = mScale*left;
			doorRectDst.right = mScale*right;
			doorRectDst.bottom = m_heightDraw;
			doorRectDst.top   = doorRectDst.bottom - mScale*doorHeight;
			
			canvas.drawBitmap(doorBmp, doorRectSrc, doorRectDst, doorPaint);
    	}
    }

	private boolean mReverse;
	private FingerPainter mFingerPainter;
    Paint doorPaint = new Paint();
   
    
    // wall background 
    public Bitmap mCanvasBmp = null;
    
    // Compose the canvas and return it scaled to power-of-two size
    public Bitmap getCanvasBitmap()
    {
    	// Returns null until onDraw has built the offscreen canvas, and after onPause. The texture
    	// is redrawn without the highlight, doors, plan or contour, so only the background, the
    	// tint, the items and the finger painting end up in it.
    	if (myCanvas == null || m_bmpBackground == null || mCanvasBmp == null)
    		return null;
    	
    	// 1. try to change backround color   	
    	myCanvas.drawBitmap(m_bmpBackground, 0, 0, null);
    	
     	// A color of zero means no tint; any other color multiplies each channel through
     	// LightingColorFilter.
     	if (m_color != 0)
     	{
            Paint paint = new Paint();
            ColorFilter filter = new LightingColorFilter(m_color, 1);
            paint.setColorFilter(filter);
            myCanvas.drawBitmap(mCanvasBmp, 0, 0, paint);	
     	}
     	
        // 2. create canvas bitmap
    	for (int i=0; i<mCanvasItems.size(); i++)
        {
            CanvasItem canvasItem = mCanvasItems.get(i);
            canvasItem.draw(myCanvas, myCanvasActivity);
        }
    	
		mFingerPainter.draw(myCanvas);

		Paint paint = new Paint();
		
    	paint.setTextSize(20);
    	
    	// Truncating the base-2 logs rounds each side down to a power of two. Example: 800x600
    	// gives n1 ≈ 9.64 and n2 ≈ 9.23, so the texture is 512x512; 800x400 gives n2 ≈ 8.64, so
    	// the texture is 512x256.
    	double n1 = Utils.log_base(m_widthDraw, 2);
    	double d = m_heightDraw/(double)m_widthDraw;
    	
    	double n2 = n1 + Utils.log_base(d, 2);
    	
    	int w2 = 1<<(int)(n1);
    	int h2 =  1<<(int)(n2);
    	
		Bitmap scaledBmp = Bitmap.createScaledBitmap(mCanvasBmp, w2, h2, true);
		
		// Floor and ceiling views were built with model x and y swapped in the constructor, and
		// the texture is turned by 90 degrees here.
		if (m_iSelectedWall == MyApplication.m_iFloor || m_iSelectedWall == MyApplication.m_iCeiling)	// ceiling or floor
		{
			Bitmap bmp = Utils.RotateBitmap(myCanvasActivity, scaledBmp, 90);
			
			scaledBmp.recycle();
			
			scaledBmp = bmp;
		}
		return scaledBmp;
    }
    
    // Add a bitmap
    public void addBitmap(Bitmap bitmap)
    {
        // Fits the bitmap inside the drawing area with its aspect ratio kept, centers it, makes it
        // the selected item and adds it last, so it is drawn on top. Example: a 300x200 area and a
        // 100x50 bitmap give scale min(3,4) = 3, so the item is 300x150 at (0,25). This method
        // does not call invalidate.
        int bmpWidth  = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        float sx = (float)m_widthDraw/bmpWidth;		// for example, 300/100 = 3
        float sy = (float)m_heightDraw/bmpHeight;	// for example, 200/50 = 4
        
        float scale = Math.min(sx,sy);	// the minimum scale
        
        float curW = bmpWidth * scale;
        float curH = bmpHeight * scale;
        
        // default position of the new bitmap
        float cx = m_widthDraw/2;
        // The integer halves are truncated: a width of 301 gives 150.
        float cy = m_heightDraw/2;
        
        float curX = cx - curW/2;
        float curY = cy - curH/2;

        mSelItem = new CanvasItem(bitmap, curX, curY, curW, curH);
		mCanvasItems.add(mSelItem);
		
        // show Image tools
        myCanvasActivity.showImageTools();
    }
    
    /**
     * Add a bitmap from drawable folder
     */
    public void addBitmap(int resId)
    {
        // The item's size comes from CanvasItem.setDrawSize; unlike the other overloads, this one
        // enables the Fit button and redraws.
        mSelItem = new CanvasItem(resId);
        
        mSelItem.setDrawSize(m_widthDraw, m_heightDraw);
        
		mCanvasItems.add(mSelItem);
		
        // show Image tools
        myCanvasActivity.showImageTools();
        myCanvasActivity.EnableFitButton(true);

        invalidate();	// redraw
    }
    
    /**
     * Add a bitmap from local device folder
     */
    public void addBitmap(String imagePath)	// full pathname of SDCARD image
    {
        // Loads the image from a device path through CanvasItem; the item is sized by setDrawSize
        // and is not redrawn here.
        mSelItem = new CanvasItem(imagePath, TextureContent.BmpType.SDCARD, 0);
        
        mSelItem.setDrawSize(m_widthDraw, m_heightDraw);
        
		mCanvasItems.add(mSelItem);
		
        // show Image tools
        myCanvasActivity.showImageTools();
    }
    
    /**
     * Add a bitmap of the given type
     */
    public void addBitmap(Bitmap bitmap, TextureContent.BmpType bmpType)
    {
        // Same fit-and-center layout as the single-argument overload, and it also records the
        // bitmap's type on the item.
        int bmpWidth  = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        float sx = (float)m_widthDraw/bmpWidth;		// for example, 300/100 = 3
        float sy = (float)m_heightDraw/bmpHeight;	// for example, 200/50 = 4
        
        float scale = Math.min(sx,sy);	// the minimum scale
        
        float curW = bmpWidth * scale;
        float curH = bmpHeight * scale;
        
        // default position of the new bitmap
        float cx = m_widthDraw/2;
        float cy = m_heightDraw/2;
        
        float curX = cx - curW/2;
        float curY = cy - curH/2;

        mSelItem = new CanvasItem(bitmap, curX, curY, curW, curH);
        
        mSelItem.bmpType(bmpType);
        
		mCanvasItems.add(mSelItem);
		
        // show Image tools
        myCanvasActivity.showImageTools();
    }
    
	/**
	 * Always returns true, so the view keeps getting the rest of each gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		Log.d(TAG, "CanvasView.onTouch");
		
		// draw mode
		if ( myCanvasActivity.m_drawMode && !m_moveCanvas )
		{
			// Maps a screen point into offscreen pixels by removing offset and margin, dividing by
			// zoom, then shifting by 5. Example: x = 210 with an offset of 0, a margin of 10 and a
			// zoom of 2 gives 200/2 - 5 = 95.
			float x = ((event.getX() - mOffsetX - mMarginX) / mZoom) - 5;
			float y = ((event.getY() - mOffsetY - mMarginY) / mZoom) - 5;
			
			mFingerPainter.onTouch(event, x, y);
			
			invalidate();
		}
		else
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					// The snapshot is taken when a gesture starts, so one undo reverts the whole
					// drag or pinch.
					if ( m_moveCanvas )
					{
						startX = event.getX();
						startY = event.getY();
						
						mTouchMode = TOUCH_MODE.MOVE_CANVAS;
						
						putUndo();
					}
					else
					{
						// findSelectedItem replaces mSelItem and sets mDragMode, so a touch
						// outside every item clears the selection.
						if ( findSelectedItem(event.getX(),event.getY()) )
						{
							if (mSelItem != null)
							{
								// select new item
								if (mTouchMode == TOUCH_MODE.NONE)	// if not zooming
								{
									// A drag starts only when no other gesture is under way.
									mTouchMode = TOUCH_MODE.DRAG;
									
									startX = event.getX();
									startY = event.getY();
									
									putUndo();
								}
								
								myCanvasActivity.showImageTools();
							}
						}
					}

					// no redraw on touch down
					return true;
				
				// The spacing measured when the second finger lands, and the item's size at that
				// moment, are the baseline for the pinch ratio in ZOOM.
				case MotionEvent.ACTION_POINTER_DOWN:
					if ( m_moveCanvas )
					{
						oldDist = spacing(event);
						mTouchMode = TOUCH_MODE.ZOOM_CANVAS;
					}
					else
					{
						if ( findSelectedItem(event.getX(),event.getY()) )
						{
							if (mSelItem != null)
							{
								oldDist = spacing(event);
								savedWidth = mSelItem.mWidth;
								savedHeight = mSelItem.mHeight;
								mTouchMode = TOUCH_MODE.ZOOM;
								
								putUndo();
							}
						}		
					}
					break;
				
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						
						// Lifting any finger ends the gesture; the finger still down does nothing
						// until a new down event.
						mTouchMode = TOUCH_MODE.NONE;
						mDragMode[0] = DRAG_MODE.NONE;
						
						break;
				 
					case MotionEvent.ACTION_MOVE:
						
						if (mTouchMode == TOUCH_MODE.DRAG)
						{
							if (mSelItem != null)
							{
								// Moves the item by the change since the last event; left and top
								// are clamped at zero, right and bottom are not clamped.
								if (mDragMode[0] == DRAG_MODE.CENTER)
								{
									float dx = event.getX() - startX;
									float dy = event.getY() - startY;
									
									float x = mSelItem.mLeft + dx;
									float y = mSelItem.mTop + dy;
		
									if (x<0) x=0;
									if (y<0) y=0;
									
									mSelItem.mLeft = x;
									mSelItem.mTop  = y;
									
									startX = event.getX();
									startY = event.getY();
								}
								else if (mDragMode[0] == DRAG_MODE.LEFT)
								{
									// Moves the left edge and keeps the right edge fixed. Example:
									// left 50 and width 100 with dx = -20 give left 30 and width
									// 120. A move that would leave 0..right is ignored, and startX
									// is not updated then, so the rejected motion carries into the
									// next event.
									float dx = event.getX() - startX;
									
									float right = mSelItem.mLeft + mSelItem.mWidth;
									float x = mSelItem.mLeft + dx;
									
									if (x > 0 && x < right)
									{
										mSelItem.mLeft += dx;
								
										mSelItem.mWidth = (right - mSelItem.mLeft);
										
										startX = event.getX();
										startY = event.getY();
									}
								}
								else if (mDragMode[0] == DRAG_MODE.RIGHT)
								{
									// Grows or shrinks the width from the right edge as long as
									// that edge stays right of mLeft.
									float dx = event.getX() - startX;
									
									float old_right = mSelItem.mLeft + mSelItem.mWidth;
									float x = old_right + dx;
								
									if (x > mSelItem.mLeft)
									{
										mSelItem.mWidth += dx;
						           
										startX = event.getX();
										startY = event.getY();
									}
								}
								else if (mDragMode[0] == DRAG_MODE.TOP)
								{
									// Moves the top edge and keeps the bottom edge fixed, within
									// 0..bottom, on the same rules as LEFT.
									float dy = event.getY() - startY;
									
									float old_top = mSelItem.mTop;
									float old_bottom = mSelItem.mTop + mSelItem.mHeight;
									
									float y = old_top + dy;
								
									if (y > 0 && y < old_bottom)
									{
										mSelItem.mTop += dy;
								
										mSelItem.mHeight = (old_bottom - mSelItem.mTop);
										
										startX = event.getX();
										startY = event.getY();
									}
								}
								else if (mDragMode[0] == DRAG_MODE.BOTTOM)
								{
									// Changes the height from the bottom edge as long as that edge
									// stays below mTop.
									float dy = event.getY() - startY;
									
									float old_bottom = mSelItem.mTop + mSelItem.mHeight;
									float y = old_bottom + dy;
								
									if (y > mSelItem.mTop)
									{
										mSelItem.mHeight += dy;
										
										startX = event.getX();
										startY = event.getY();
									}
								}
							}
						}
						else if (mTouchMode == TOUCH_MODE.MOVE_CANVAS)
						{
								// Pans by the finger movement since the last event.
								float dx = event.getX() - startX;
								float dy = event.getY() - startY;
								
								mOffsetX += dx;
						        mOffsetY += dy;
								
								startX = event.getX();
								startY = event.getY();
						}
						else if (mTouchMode == TOUCH_MODE.ZOOM_CANVAS)
						{
							// Multiplies the zoom by the ratio of this spacing to the previous one
							// and then makes this spacing the baseline, so steps compound.
							// Example: a spacing going from 100 to 120 multiplies the zoom by 1.2;
							// an equal spacing leaves it unchanged.
							newDist = spacing(event);
							
							if (newDist > oldDist)		// zoom in
							{
								mZoom *= newDist / oldDist;
							}
							else if (newDist < oldDist)		// zoom out
							{
								mZoom *= (newDist / oldDist);
							}
							
							oldDist = newDist;
						}
						else if (mTouchMode == TOUCH_MODE.ZOOM)
						{
							// Scales from the size saved at gesture start rather than compounding,
							// and keeps the current center. Example: saved 200x100, spacing 100 to
							// 150, center (150,100): the new size is 300x150 at (0,25).
							newDist = spacing(event);
							
							if (oldDist == 0)
							{
								break;
							}
							
							if (mSelItem == null)
							{
								break;
							}
							
							float scale = newDist / oldDist;
							
							// keep the item centered while scaling
							float centerX = mSelItem.mLeft + mSelItem.mWidth/2;
							float centerY = mSelItem.mTop + mSelItem.mHeight/2;
							
							mSelItem.mWidth = savedWidth * scale; 
							mSelItem.mHeight = savedHeight * scale;
							
							mSelItem.mLeft = centerX - mSelItem.mWidth/2;;
							mSelItem.mTop = centerY - mSelItem.mHeight/2;
						}
						
						break;
					}		// switch

				// Reached after each non-down event through break, so moves, pinches and finger
				// lifts redraw.
				invalidate();  // Refresh the screen for the displacement move or zoom
			}
        
        return true;
    }

	
	/**
	 * Find selected item
	 * If item selected, set mSelItem which points to found item
	 */
	private boolean findSelectedItem(float x, float y)
	{	
		// With no list, returns false without touching mSelItem or the Fit button.
		if (mCanvasItems == null)
		{
			return false;
		}

		mSelItem = null;
		
		// The 20-pixel grab margin is in offscreen units and is scaled by zoom along with the
		// item. The loop does not stop at a hit, so the last matching item, which is the one drawn
		// on top, wins. Example: at zoom 1 with zero offsets, an item with left 100 and width 50
		// accepts x in 80..170; x = 90 selects LEFT and x = 120 selects CENTER.
		float delta_x = 20, delta_y = 20;		// center area ultimate coordinates
		
		for (int i=0; i<mCanvasItems.size(); i++)
		{
			CanvasItem item = mCanvasItems.get(i);
			
			if (item == null)
			{
				continue;
			}
			
			// selection area coordinates
			float select_left   = (item.mLeft - delta_x)*mZoom + mOffsetX + mMarginX;
			float select_right  = (item.mLeft + item.mWidth + delta_x)*mZoom + mOffsetX + mMarginX;
			
			float select_top    = (item.mTop - delta_y)*mZoom + mOffsetY + mMarginY;
			float select_bottom = (item.mTop + item.mHeight + delta_y)*mZoom + mOffsetY + mMarginY;

			if (x > select_left && x < select_right && y > select_top && y < select_bottom)
			{
				mSelItem = item;
				
				// For four borders
				float left   = item.mLeft*mZoom + mOffsetX + mMarginX;
				// Left and right are tested before top and bottom, so a touch in a corner band
				// resizes horizontally.
				float right  = (item.mLeft + item.mWidth)*mZoom + mOffsetX + mMarginX;
				
				float top    = item.mTop*mZoom + mOffsetY + mMarginY;
				float bottom = (item.mTop + item.mHeight)*mZoom + mOffsetY + mMarginY;
				
				if (x <= left)
					mDragMode[0] = DRAG_MODE.LEFT;
				else if (x >= right)
					mDragMode[0] = DRAG_MODE.RIGHT;
				else if (y <= top)
					mDragMode[0] = DRAG_MODE.TOP;
				else if (y >= bottom)
					mDragMode[0] = DRAG_MODE.BOTTOM;
				else mDragMode[0] = DRAG_MODE.CENTER;
			}
		}
		
		myCanvasActivity.EnableFitButton(mSelItem != null);	// enable Fit buttom if item found
		
		return (mSelItem != null);
	}
	
	/** Determine the space between the fist two fingers */
	private float spacing(MotionEvent event) 
	{
	   // Distance between pointers 0 and 1; it is only called while at least two pointers are
	   // down.
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Takes a snapshot before removing and recycling the item; the view is not redrawn here.
	 */
	public void deleteSelectedImage() 
	{
		if (mSelItem != null)
		{
			putUndo();
			mCanvasItems.removeElement(mSelItem);
			mSelItem.Recycle();
			mSelItem = null;
		}
	}

	/**
	 * Stores the items as a Parcelable array under the key "mCanvasItems", which RestoreState
	 * reads back.
	 */
	public void SaveState(Bundle out) 
	{
		int N = mCanvasItems.size();
		
		CanvasItem arr[] = new CanvasItem[N];
		
		for (int i=0; i<N; i++)
		{
			arr[i] = mCanvasItems.get(i);
		}
		
		out.putParcelableArray("mCanvasItems", arr);
	}

	
	public void RestoreState(Bundle in) 
	{
		CanvasItem arr[] = (CanvasItem []) in.getParcelableArray("mCanvasItems");
		
		// Restored items replace the ones the constructor loaded.
		int N = arr.length;
		mCanvasItems.clear();
		
		for (int i=0; i<N; i++)
		{
			CanvasItem item = arr[i];
			
			mCanvasItems.add(item);
		}
	}

	/**
	 * Steps up by 0.1 with no upper limit.
	 */
	public void ZoomIn() 
	{
		mZoom += 0.1f;
			
		invalidate();
	}

	public void ZoomOut() 
	{
		// The zoom stays positive; the last step down leaves it at about 0.1.
		if (mZoom > 0.15f)
			mZoom -= 0.1f;
		
		invalidate();
	}
	
	public void Zoom(boolean bZoomIn) 
	{
		if (bZoomIn)
		{
			ZoomIn();
		}
		else
		{
			ZoomOut();
		}
	}
	
	/**
	 * Clears pan, zoom, selection, finger painting and the tint but keeps the items. The color is
	 * written to the wall and plane at once, not deferred to DoneWallTexture.
	 */
	public void Reset() 
	{
		mOffsetY = 0; mOffsetX = 0; mZoom = 1;
		
		mSelItem = null;
		
		m_color = 0;
		m_wall.setColor(m_color);
		
		if (mPlane != null)
		{
			mPlane.setColor(m_color);
		}
		
		mFingerPainter.reset();
		
		invalidate();
	}
 
	/**
	 * On OK button, get composite bitmap and put to wall's canvas content 'm_canvasContent'
	 */
	public void DoneWallTexture()
	{
		// get composite bitmap
		Bitmap canvasBitmap = getCanvasBitmap();
		
		// Nothing is stored when getCanvasBitmap returns null. The working content goes to the
		// wall in every case, while the wall gets the texture only for a floor or ceiling, and a
		// selected plane gets both the texture and the content.
		if (canvasBitmap != null)
		{
				m_canvasContent.setCanvasItems(mCanvasItems);
				
				m_canvasContent.setFingerPainter(mFingerPainter);
				
				m_wall.setCanvasContent(m_canvasContent);
				
				if (m_iSelectedWall == MyApplication.m_iFloor || m_iSelectedWall == MyApplication.m_iCeiling)	// ceiling or floor
				{
					m_wall.putTexture(myCanvasActivity, canvasBitmap, m_iSelectedWall);
				}
				
				if (mPlane != null)
				{
					int iPlane = app.getSelectedPlaneIndex();
					
					mPlane.putTexture(myCanvasActivity, canvasBitmap, m_iSelectedWall, iPlane);
					
					mPlane.setCanvasContent(m_canvasContent);
				}
				
				// The texture owners received the bitmap through putTexture, and it is recycled
				// right after that. The stored content keeps its items' bitmaps.
				canvasBitmap.recycle();
		}
	}

	/**
	 * Fills the whole drawing area with the selected item; no undo snapshot is taken.
	 */
	public void Stretch() 
	{
		if (mSelItem != null)
		{
			mSelItem.mLeft = 0;
			mSelItem.mWidth = m_widthDraw;;
			mSelItem.mTop = 0;
			mSelItem.mHeight = m_heightDraw;
			
			invalidate();
		}		
	}
	
	// Change graffiti color or wall color
	public void changeColor(int color) 
	{
		// In draw mode only the brush color changes. Otherwise the tint changes on the wall and
		// plane at once; onDraw does not apply m_color, only getCanvasBitmap does.
		if ( myCanvasActivity.m_drawMode )
		{
			mFingerPainter.setColor(color);
		}
		else
		{
			m_color = color;
			m_wall.setColor(m_color);
			
			if (mPlane != null)
			{
				mPlane.setColor(m_color);
			}
			
			invalidate();
		}
	}
	
	public int getCanvasColor()
	{
		return m_color;
	}

	/**
	 * While move mode is on, touches pan and zoom the view even in draw mode, because the
	 * draw-mode branch of onTouch also requires move mode to be off.
	 */
	public void onMoveBtn() 
	{
		m_moveCanvas = !m_moveCanvas;
		
		myCanvasActivity.toggleMoveBtn(m_moveCanvas);
	}

	public void resetMoveCanvas() 
	{
		m_moveCanvas = false;
		
		myCanvasActivity.toggleMoveBtn(false);
	}
	
	private boolean m_moveCanvas = false;

	
	////////////////////////////////////////////////////////////
	//////////////////// Graffiti methods //////////////////////
	////////////////////////////////////////////////////////////
	
	public void clearGraffiti()
	{
		// Clears the finger painting without redrawing the view.
		mFingerPainter.reset();
	}
	
	public int getPaintColor()
	{
		return mFingerPainter.getColor();
	}

	public void setEraseGrafiti(boolean eraser) 
	{
		mFingerPainter.setEraseMode(eraser);
	}

	// Create bitmap of the specified color and add it
	public void createColorBitmap(int color)
	{
		// Tints the background at its current size and adds the result as a new item through
		// addBitmap. m_bmpBackground is null between onPause and onResume.
		try
		{
			Bitmap colorBmp = Bitmap.createBitmap(m_bmpBackground.getWidth(), m_bmpBackground.getHeight(), Bitmap.Config.RGB_565);
			Paint paint = new Paint();
	        ColorFilter filter = new LightingColorFilter(color, 1);
	        paint.setColorFilter(filter);
	        
	        Canvas c = new Canvas(colorBmp);
	        
	        c.drawBitmap(m_bmpBackground, 0, 0, paint);	
	        
	        addBitmap(colorBmp);
		}
		catch(OutOfMemoryError e)
		{
			Log.e(TAG, "CanvasView.createColorBitmap Out of memory");
			Utils.showToast(myCanvasActivity, R.string.NotEnoughMemory);
		}
	}

	/**
	 * No undo snapshot is taken. If the rotation runs out of memory, the item is left as it was.
	 */
	public void rotateImage() 
	{
		if (mSelItem != null)
		{
			// 1. rotate selected image and remove it
			Bitmap bmp = mSelItem.mBitmap;
			
			int width = bmp.getWidth();
    		int height = bmp.getHeight();
    		
			Matrix mat = new Matrix();
			
			// Rotates by 90 degrees about the center into a new bitmap. The old item is removed
			// and its bitmap recycled, and addBitmap refits and recenters the result, so the
			// item's earlier position and size are not kept.
			mat.setRotate(90, width/2,height/2);
			
			try
			{
				Bitmap rotBmp = Bitmap.createBitmap(bmp,   0,0 ,width,height ,mat, true);
	
				// 2. add rotated image and remove original
				mCanvasItems.removeElement(mSelItem);
				
				bmp.recycle();
				
				addBitmap(rotBmp);
				
				invalidate();
			}
			catch(OutOfMemoryError e)
			{
				Log.e(TAG, "CanvasView.rotateImage() out of memory");
				Utils.showToast(myCanvasActivity, R.string.NotEnoughMemory);
			}
		}
	}
	
	/**
	 * Matches by reference and returns -1 when nothing is selected.
	 */
	private int findSelItemId()
	{
		int iSel = -1;
		
		for (int i=0; i<mCanvasItems.size(); i++)
		{
			CanvasItem item = mCanvasItems.get(i);
			
			if (item == mSelItem)
			{
				iSel = i;
				break;
			}
		}
		
		return iSel;
	}

	/**
	 * Swaps the selected item with the one before it, so it is drawn one layer lower. Example:
	 * [A,B,C] with C selected becomes [A,C,B]; the first item cannot move down.
	 */
	public void downSelectedItem() 
	{
		int iSel = findSelItemId();
		
		if (iSel > 0)
		{
			mCanvasItems.set(iSel, mCanvasItems.get(iSel-1));
			mCanvasItems.set(iSel-1, mSelItem);
			
			mSelItem = mCanvasItems.get(iSel-1);
		}
		
		invalidate();
	}
	
	//////////////////////////////////////////////////////////
	////////////////////// Undo methods //////////////////////
	//////////////////////////////////////////////////////////

	// Undo buffer
	private UndoBuffer	m_canvasUndo = new UndoBuffer();
	
	/**
	 * Snapshots copies of the items through the CanvasItem copy constructor and records the index
	 * of the selected item. When nothing is selected, the node keeps its initial index.
	 */
	public void putUndo()
	{
		CanvasUndoNode node = new CanvasUndoNode(CanvasView.this);
		
		int N = mCanvasItems.size();
		
		for (int i=0; i<N; i++)
		{
			CanvasItem item = mCanvasItems.get(i);
			node.mCanvasItems.add( new CanvasItem(item) );
			
			if (item == mSelItem)
			{
				node.m_selItemId = i;
			}
		}
		
		// push
		m_canvasUndo.Put(node);
		
		// make Undo button enabled
		if (!m_canvasUndo.isEmpty())
			myCanvasActivity.enableUndoBtn();
	}
	
	///////////////////////////////////////////////////////////
	public void undo()
	{
		// pop
		Undo canvasUndo = m_canvasUndo.Get();
		
		// Pops the most recent snapshot and runs it.
		canvasUndo.Execute();
		
		invalidate();
	}
	
	///////////////////// class CanvasUndoNode ////////////////////
	@Override
	public void UndoExecute(Undo obj) 
	{
		// The snapshot's items are copied again, so later edits to the live items leave the stored
		// node as it was. The selection is restored by index.
		mCanvasItems.clear();
		mSelItem = null;
		
		CanvasUndoNode node = (CanvasUndoNode)obj;
		
		int N = node.mCanvasItems.size();
		
		for (int i=0; i<N; i++)
		{
			CanvasItem item = node.mCanvasItems.get(i);
			mCanvasItems.add( new CanvasItem(item) );
		}
		
		if (node.m_selItemId != -1)
		{
			mSelItem = mCanvasItems.get(node.m_selItemId);
		}
		
		if (m_canvasUndo.isEmpty())
			myCanvasActivity.disableUndoBtn();
	}


	//////////////////////////////////////////////////////////////
	public void onPause() 
	{
		// Clearing myCanvas makes onDraw rebuild the offscreen bitmap and rescale the background
		// once onResume has reloaded them; until then onDraw returns early on the null check.
		if (mCanvasBmp != null)
		{
			mCanvasBmp.recycle();
			mCanvasBmp = null;
		}
		
		if (m_bmpBackground != null)
		{
			m_bmpBackground.recycle();
			m_bmpBackground = null;
		}
		
		if (doorBmp != null)
		{
			doorBmp.recycle();
			doorBmp = null;
		}
		 
		myCanvas = null;
		
		if (mFingerPainter != null)
		{
			mFingerPainter.onPause();
		}
	}

	//////////////////////////////////////////////////////////////////////
	public void onResume() 
	{
		// Reloads only the bitmaps released by onPause. The door paint is set up only here, so
		// drawDoors uses default paint settings until the first onResume.
		if (m_bmpBackground == null)
		{
			m_bmpBackground = Utils.getBitmapByResourceID(myCanvasActivity, R.drawable.background_wall);
		}
		
		if (doorBmp == null)
		{
			doorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.open_door);
		}
		
    	doorPaint.setAntiAlias(true);
    	doorPaint.setDither(false);
	}

	public void onBackPressed() 
	{
		// release the working copy of the canvas content
		if (m_canvasContent != null)
		{
			m_canvasContent.Recycle();
		}
	}
}
