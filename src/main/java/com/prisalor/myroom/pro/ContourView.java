/*
 * Draws the outline stored in MyApplication.mContour as a cyan polyline with a blue dot at each
 * point. The constructor copies the points and finds their bounding box, onSizeChanged derives one
 * uniform scale from the box and the view size, and onDraw maps each point through that scale and
 * the margins.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import java.util.Vector;

public class ContourView extends View
{
	final static String TAG = "MyRoom";
	
    Vector<PointF> mContour = new Vector<PointF>();
    
    /**
     * Bounding box of the copied points, used for the offset and the scale.
     */
    float maxX,maxY;
    float minX,minY;
    
    int mWidth,mHeight;
    /**
     * Screen pixels per plan unit; it stays 0 until onSizeChanged has run.
     */
    float mScale = 0; 
    
    Paint mCyanPaint = new Paint();
    Paint mBluePaint = new Paint();
    
    float marginX = 80;
    float marginY = 80;
    
    float startX,startY,stopX,stopY;
    float r = 8;
    
	public ContourView(Context context)
	{
		super(context);
		
		MyApplication app = MyApplication.getInstance();
		
		for (int i=0;i<app.mContour.size();i++)
		{
			PointF p = app.mContour.get(i);
			Log.d(TAG,"ContourView: ["+p.x+", "+p.y+"]");
			// x and y are swapped when copying, so the plan's y axis runs across the screen.
			mContour.add(new PointF(p.y,p.x));
		}
		
		minY = Float.MAX_VALUE;
		minX = Float.MAX_VALUE;
		
		maxY = -Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		
		for (int i=0;i<mContour.size();i++)
		{
			PointF point = mContour.get(i);
			if (point.x < minX)
				minX = point.x;

			if (point.y < minY)
				minY = point.y;
			
			if (point.x > maxX)
				maxX = point.x;

			if (point.y > maxY)
				maxY = point.y;
		}
		
		mCyanPaint.setColor(Color.CYAN);
		mCyanPaint.setStrokeWidth(4);
		
		mBluePaint.setColor(Color.BLUE);
		mBluePaint.setStrokeWidth(4);
		

	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	mWidth = w;
    	mHeight = h;
    	
    	// Width loses both side margins but height loses only one. For example, w = 1080 with an x
    	// span of 5 gives (1080 - 160) / 5 = 184.
    	float scaleX = (w-2*marginX)/(maxX - minX);
    	float scaleY = (h-marginY)/(maxY - minY);
    	
    	// The smaller factor is used for both axes so the shape keeps its proportions and fits in
    	// both directions.
    	mScale = Math.min(scaleX, scaleY);
    	super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	
    	if (!mContour.isEmpty())
    	{
    		PointF p = mContour.get(0);
    		startX = (p.x - minX)*mScale + marginX;
    		// Each y is shifted 50 pixels up from the margin, giving a top offset of 30.
    		startY = (p.y - minY)*mScale + marginY - 50;
    	}
    	
     	// Joins each point to the one before it; no segment back to the start is added, so the
     	// shape is closed only if the list repeats its first point.
     	for (int i=1;i<mContour.size();i++)
     	{
    		PointF p = mContour.get(i);
    		
    		stopX = (p.x - minX)*mScale + marginX;
    		stopY = (p.y - minY)*mScale + marginY-50;
    		
    		canvas.drawLine(startX, startY, stopX, stopY, mCyanPaint);
    		
    		// Both ends are drawn for each segment, so interior points are painted twice.
    		canvas.drawCircle(startX, startY, r, mBluePaint);
    		canvas.drawCircle(stopX, stopY, r, mBluePaint);
    		
      		startX = stopX;
    		startY = stopY;
    		
     	}

    }	
	
}
