/*
 * Keeps a freehand drawing layer: touch events build a Path, draw() paints it into a private
 * ARGB_8888 bitmap through mCanvas and then copies that bitmap onto the caller's canvas, and
 * touch_up commits the stroke and clears the path. The bitmap is created at the size of the first
 * canvas passed to draw(), so touch_up needs draw(), Load() or the copy constructor to have set up
 * mCanvas first. Save() and Load() put only a flag in the object stream and keep the pixels in a
 * PNG file chosen by wall and plane index.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FingerPainter {
	final String TAG = "MyRoom";
	
	int mDefColor = 0xFFFF0000;
	boolean mEraseMode = false;
    final int NORMAL_WIDTH = 12;
    final int ERASER_WIDTH = 30;

	private Path mPath;
    private Paint  mPaint;
	
	private static final float TOUCH_TOLERANCE = 4;

	Bitmap  mBitmap;
	Canvas mCanvas;
	
	public FingerPainter()
	{
		mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(mDefColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setXfermode(null);
        mPaint.setStrokeWidth(NORMAL_WIDTH);

        // EmbossMaskFilter with light direction (1,1,1), ambient 0.4, specular 6 and blur radius
        // 3.5 gives strokes a raised look.
        MaskFilter  mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                0.4f, 6, 3.5f);
        
        mPaint.setMaskFilter(mEmboss);
	}
	
	/**
	 * Copy constructor
	 * @param src
	 */
	public FingerPainter(FingerPainter src)
	{
		// An OutOfMemoryError is swallowed here; if mBitmap is left null, the next draw()
		// allocates a blank bitmap.
		try {
			// The path and paint are copied, so later colour or erase changes on either painter
			// leave the other as it is.
			mPath = new Path(src.mPath);
			mPaint = new Paint(src.mPaint);
			// The copy always starts in normal drawing mode at NORMAL_WIDTH, even if src was in
			// erase mode.
			mPaint.setXfermode(null);
			mPaint.setStrokeWidth(NORMAL_WIDTH);

	        if (src.mBitmap != null)
	        {
	        	mBitmap = src.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
	  		  	mCanvas = new Canvas(mBitmap);
	        }
			
		} catch (OutOfMemoryError e) {
		}
	}
	
	public void onTouch(MotionEvent event, float x, float y)
	{
		// Masking drops the pointer index bits, so multi-touch pointer actions match no case and
		// are ignored.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			break;
		case MotionEvent.ACTION_MOVE:    // a pointer was moved
			touch_move(x, y);
			break;
		case MotionEvent.ACTION_UP:
			touch_up(x, y);
			break;
		}
	}

	/*
	 * Start the path drawing
	 */
	private void touch_start(float x, float y) {
        mPath.moveTo(x, y);
	}

	private void touch_move(float x, float y) {
        mPath.lineTo(x, y);
	}

	private void touch_up(float x, float y) {
  		  // Commits the stroke into the bitmap and clears the path so draw() stops repainting it.
  		  mCanvas.drawPath(mPath, mPaint);  
		  mPath.reset();
	}

	/*
	 * 	Canvas to Bitmap
	 *	Bitmap to Canvas
	 * 	Canvas has access to Bitmap
	 */
	
	public void draw(Canvas canvas) {
		
	  if (mBitmap == null)
	  {
		  mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		  mCanvas = new Canvas(mBitmap);
	  }
	  
	  // The path is repainted into the bitmap on every frame, so the stroke shows while the finger
	  // is still moving.
	  mCanvas.drawPath(mPath, mPaint);
	  
	  canvas.drawBitmap(mBitmap, 0, 0, null);
	}
	
	public void reset()
	{
        mPath.reset();
        if (mBitmap != null)
        	mBitmap.eraseColor(0);
	}
	
	/**
	 * @param color
	 */
	public void setColor(int color) {
		mPaint.setColor(color); 
	}

	
	public int getColor()
	{
		return mPaint.getColor(); 
	}
	
	/**
	 * 	Save Bitmap to png file
	 * 
	 * @param iWall
	 * @param iPlane
	 * @throws IOException 
	 */
	public void Save(Context context, ObjectOutputStream os, int iWall, int iPlane, int arcVersion) throws IOException {
		
		if (arcVersion > 5)
		{
			if (mBitmap != null)
			{
				// Only a flag goes into the stream: 1 if a PNG was written, 0 if there is no
				// bitmap; archives at version 5 or older get nothing.
				os.writeInt(1);
				
				MyApplication app = MyApplication.getInstance();
				String filename = app.getCanvasGraffitiPath(context, iWall, iPlane);
			
				Utils.writeBitmap(mBitmap, filename, Bitmap.CompressFormat.PNG);
			}
			else
			{
				os.writeInt(0);
			}
		}
	}

	/**
	 * 	Load from file to Bitmap
	 * 
	 * @param iWall
	 * @param iPlane
	 * @throws IOException 
	 */
	public void Load(Context context, ObjectInputStream is, int iWall, int iPlane, int arcVersion) throws IOException {
		
		if (arcVersion > 5)
		{
			// Must read at the same stream position and arcVersion that Save() wrote, or later
			// reads go out of step.
			int flag = is.readInt();
			if (flag == 1)
			{
				MyApplication app = MyApplication.getInstance();
				String filename = app.getCanvasGraffitiPath(context, iWall, iPlane);
				
				// Decoded mutable, so new strokes land on the loaded graffiti.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				mBitmap = BitmapFactory.decodeFile(filename, options);
				if (mBitmap != null)
					mCanvas = new Canvas(mBitmap);
			}
		}
	}
	
	public void setEraseMode(boolean bOn)
	{
		if (bOn)
		{
			// CLEAR turns the stroke area transparent instead of coloured, and the stroke width
			// grows from 12 to 30.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mPaint.setStrokeWidth(ERASER_WIDTH);
		}
		else
		{
			mPaint.setXfermode(null);
			mPaint.setStrokeWidth(NORMAL_WIDTH);
		}
	}
	
	public void onPause()
	{
		if (mBitmap != null && !mBitmap.isRecycled())
		{
			// The next draw() then starts from a blank bitmap, so strokes not saved beforehand are
			// lost.
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
