/*
 * Draws a square grid over the plan and snaps points to it. A cell spans m_scale plan units,
 * scaled by Settings.METERS_PER_FEET when the units are feet. Draw maps grid lines through the
 * PlanView's gridToView. HitTest and GetNumOfCols use the on-screen cell size m_scale ×
 * PlanView.m_zoom × plan scale.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

public class MyGrid
{
	PointF start = new PointF();
	PointF stop = new PointF();

	Paint paint = new Paint();
	
	private float m_scale ;
	PlanView m_planRoomView;
	Context m_context;
	
	public MyGrid(Context context, PlanView planRoomView)
	{
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0.1f);
		paint.setAntiAlias(true);
		m_planRoomView = planRoomView;
		m_scale = 1;
		m_context = context;
	}

	public void setScale(float scale)
	{
		m_scale = scale;
	}

	public float getScale() 
	{
		return m_scale;
	}
	
	public void Draw(Canvas c)
	{
		float width = c.getWidth();
		float height = c.getHeight();
		float step = m_scale;
		
		// draw vertical lines
		
		if (Settings.getUnits(m_context).equals("feet"))
		{
		    step *= Settings.METERS_PER_FEET;
		}
		
		// Grid x runs from 0 in steps of one cell while below the canvas width; each line's ends
		// are mapped to view coordinates.
		for (float x = 0; x < width; x = x + step)
		{
			start.x = x;
			start.y = 0;	
			stop.x = x;
			stop.y = height;
			
			// Map to view
			start = m_planRoomView.gridToView(start);
			stop = m_planRoomView.gridToView(stop);
			
			c.drawLine(start.x, start.y, stop.x, stop.y, paint);
		}
		
		float cellSize = m_scale * PlanView.m_zoom * m_planRoomView.getScale();
		
		if (Settings.getUnits(m_context).equals("feet"))
		{
			cellSize *= Settings.METERS_PER_FEET;
		}
		
		// Steps left from one screen cell before the last mapped vertical line to the view's left
		// edge, drawing full-height lines.
		for (float x = start.x - cellSize; x >= 0; x -= cellSize)
		{	
			c.drawLine(x, 0, x, height, paint);
		}
		
		// draw horizontal lines
		
		for (float y = 0; y < height; y = y + step)
		{
			start.x = 0;
			start.y = y;	
			stop.x = width;
			stop.y = y;
			
			// Map to view
			start = m_planRoomView.gridToView(start);
			stop = m_planRoomView.gridToView(stop);
			
			c.drawLine(start.x, start.y, stop.x, stop.y, paint);
		}
		
		// Same as for columns: steps up from one cell above the last mapped horizontal line to the
		// top edge.
		for (float y = start.y - cellSize; y >= 0; y -= cellSize)
		{	
			c.drawLine(0, y, width, y, paint);
		}		
	}
	
	public void HitTest(PointF viewPt, int [] cell)
	{
		float cellSize = m_scale * PlanView.m_zoom * m_planRoomView.getScale();
		if (Settings.getUnits(m_context).equals("feet"))
		{
			cellSize *= Settings.METERS_PER_FEET;
		}
		
		PointF start = new PointF(0,0);
		start = m_planRoomView.gridToView(start);
		
		float dx = viewPt.x - start.x;
		float dy = viewPt.y - start.y;
		
		// Rounds to the nearest grid point; e.g. with cellSize 20, origin at (100,100) and a tap
		// at (147,93), dx 47 and dy -7 give col 2 and row 0, so the point snaps to (140,100) and
		// cell becomes {0, 2}.
		int col = Math.round(dx/cellSize);
		int row = Math.round(dy/cellSize);
		
		viewPt.x = start.x + col * cellSize;
		viewPt.y = start.y + row * cellSize;
		
		// The caller gets row first, then column, and viewPt is overwritten with the snapped
		// position.
		cell[0] = row;
		cell[1] = col;
	}
	
	public void GetNumOfCols(float dx, float dy, int[] cols)
	{
		float cellSize = m_scale * PlanView.m_zoom * m_planRoomView.getScale();
		if (Settings.getUnits(m_context).equals("feet"))
		{
			cellSize *= Settings.METERS_PER_FEET;
		}
		// Rounds a view-space length to whole cells: cols[0] from dx, cols[1] from dy.
		cols[0] = Math.round(dx/cellSize);
		cols[1] = Math.round(dy/cellSize);
	}
}
