/*
 * Draws a 2D plan of the room's walls, doors and camera as an overlay, and lets a tap move the
 * camera. Init copies the walls from MyApplication, finds their bounding box, and picks one scale
 * that fits the box into a fixed 400x200 rectangle. It converts the copied endpoints to view
 * coordinates once. modelToView and viewToModel map between the two spaces with x and y swapped
 * and a 20-pixel margin. The camera position and direction are fetched from the activity on every
 * draw, and drawing and taps are ignored while the map is hidden.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.WallLocation;

import java.util.Vector;

public class MyMapView extends View
{
	Paint camPaint;	
	Paint edgePaint;
	PointF startPoint = new PointF();
	PointF endPoint   = new PointF();
	PointF camPoint   = new PointF();
	PointF viewPoint  = new PointF();
	/**
	 * The map is fitted to this fixed rectangle, not to the view's measured size.
	 */
	RectF mViewRect = new RectF(0, 0, 400, 200);
	
	float m_scale = 1f;
	float m_marginX = 20, m_marginY = 20;
	
	/**
	 * The minimum starts at MAX and the maximum at -MAX, so the first endpoint sets both.
	 */
	PointF m_minPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
	PointF m_maxPoint = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
	
	float []camPos  = new float[2];
	float []viewDir = new float[2];
	boolean m_visible = false;
	Paint doorPaint;
	private PointF m_cameraPos = new PointF();

	
	GLInteriorActivity m_activity;
	
	MyApplication app;
	Vector<WallLocation> m_walls;
	
	
	public MyMapView(GLInteriorActivity activity)
	{
		super(activity);
		m_activity = activity;
		
		edgePaint = new Paint();
		edgePaint.setColor(Color.BLUE);
		edgePaint.setStrokeWidth(4);
		
		camPaint = new Paint();
		camPaint.setColor(Color.RED);

		app = MyApplication.getInstance();
		m_walls = new Vector<WallLocation>();
		
		Init();
	
		doorPaint = new Paint();
		doorPaint.setColor(Color.WHITE);
		doorPaint.setStrokeWidth(4);
	}
	
	
	private void Init()
	{
		m_walls.clear();
		int nWalls = app.getNumWalls();
		
		for(int i = 0; i < nWalls; ++i)
		{
			WallLocation wl = app.getWallLocationAt(i);
			// The copies are converted in place by modelToView below, which leaves the walls held
			// by MyApplication in model coordinates.
			WallLocation wallCopy = new WallLocation(wl);
			m_walls.add(wallCopy);
		}
		
		// Calc min and max
		for(int i = 0; i < nWalls; ++i)
		{
			WallLocation wl = m_walls.get(i);
			for(int j = 0; j < 2; ++j)
			{
				m_minPoint.x = Math.min(m_minPoint.x, wl.m_points[j].x);
				m_minPoint.y = Math.min(m_minPoint.y, wl.m_points[j].y);
				m_maxPoint.x = Math.max(m_maxPoint.x, wl.m_points[j].x);
				m_maxPoint.y = Math.max(m_maxPoint.y, wl.m_points[j].y);
			}
		}
		
		// Calc scale to fit map into current rect
		float scaleX = mViewRect.width()  / (m_maxPoint.x - m_minPoint.x);
		float scaleY = mViewRect.height() / (m_maxPoint.y - m_minPoint.y);
		// The smaller factor makes both axes fit: a plan spanning 8 by 5 gives 400/8=50 and
		// 200/5=40, so the scale is 40.
		m_scale = Math.min(scaleX, scaleY);
		
		// Convert wall points to view coordinates
		for(int i = 0; i < nWalls; ++i)
		{
			WallLocation wl = m_walls.get(i);
			for(int j = 0; j < 2; ++j)
			{
				PointF p = wl.m_points[j];
				modelToView(p);
			}
		}
	}
	
	
	/**
	 * With min (2,1) and scale 40, model point (4,2) becomes (2,1), then (80,40), then is swapped
	 * to (40,80), and with the margin ends at (60,100).
	 */
	private void modelToView(PointF p)
	{
		p.x -= m_minPoint.x;
		p.y -= m_minPoint.y;
		p.x *= m_scale;
		p.y *= m_scale;
		// The map is drawn with x and y swapped
		float tmpX = p.x;
		p.x = p.y;
		p.y = tmpX;
		
		p.x += m_marginX;
		p.y += m_marginY;
	}
	
	
	/**
	 * Undoes modelToView in reverse order: (60,100) becomes (40,80), is swapped to (80,40), then
	 * becomes (2,1) and finally (4,2).
	 */
	private void viewToModel(PointF p)
	{
		p.x -= m_marginX;
		p.y -= m_marginY;
		float tmpX = p.x;
		p.x = p.y;
		p.y = tmpX;
		p.x /= m_scale;
		p.y /= m_scale;
		p.x += m_minPoint.x;
		p.y += m_minPoint.y;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(!m_visible)
			return;
		
		int nWalls = m_walls.size();
		for(int i = 0; i < nWalls; ++i)
		{
			WallLocation wl = m_walls.get(i);
			startPoint.x = wl.m_points[0].x;
			startPoint.y = wl.m_points[0].y;
			endPoint.x   = wl.m_points[1].x;
			endPoint.y   = wl.m_points[1].y;
			
			canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, edgePaint);
			
			if(wl.getDoor().size() > 0)
				drawDoors(canvas, wl);
		}
		
		drawMap(canvas);
	}
	
	
	private void drawMap(Canvas canvas)
	{
		m_activity.get2DCameraPosition(camPos);
		camPoint.x = camPos[0]; camPoint.y = camPos[1];
		
		m_activity.get2DCameraViewDir(viewDir);
		// The direction components are swapped to match the map's axis swap, then normalized so
		// the heading line is always 20 pixels long.
		float x = viewDir[1], y = viewDir[0];
		float len = FloatMath.sqrt(x * x + y * y);
		x /= len; y /= len;
	
		modelToView(camPoint);
		
		viewPoint.x = camPoint.x + x * 20;
		viewPoint.y = camPoint.y + y * 20;
		
		canvas.drawCircle(camPoint.x, camPoint.y, 4, camPaint);
		canvas.drawLine(camPoint.x, camPoint.y, viewPoint.x, viewPoint.y, camPaint);
	}
	
	
	private void drawDoors(Canvas canvas, WallLocation wl)
	{
		Vector<PointF> doors = wl.getDoor();
		PointF center = new PointF(), left = new PointF(), right = new PointF();
		for(int i = 0; i < doors.size(); ++i)
		{
			PointF p = doors.get(i);
			// Door centers are still in model coordinates and are converted one by one. The wall
			// direction comes from the already converted endpoints, so each door is drawn as a
			// 10-pixel segment along its wall.
			center.x = p.x; center.y = p.y;
			modelToView(center);
			
			PointF p0 = wl.m_points[0];
			PointF p1 = wl.m_points[1];
			float x = p1.x - p0.x;
			float y = p1.y - p0.y;
			float len = FloatMath.sqrt(x * x + y * y);
			x /= len; y /= len;
			
			float scale = 5;
			left.x = center.x - x * scale;
			left.y = center.y - y * scale;
			right.x = center.x + x * scale;
			right.y = center.y + y * scale;
			
			canvas.drawLine(left.x, left.y, right.x, right.y, doorPaint);
		}
	}
	
	
	public void setVisible(boolean visible)
	{
		m_visible = visible;
		this.invalidate();
	}
	
	
	public boolean isVisible()
	{
		return m_visible;
	}
	
	
	public void toggleVisible()
	{
		m_visible = !m_visible;
		this.invalidate();
		// Unlike setVisible, toggling also updates the activity's checkbox.
		m_activity.setMapCheckBox(m_visible);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = (event.getAction()&0xFF);
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				if(m_visible)
				{
					PointF pos = new PointF(event.getX(), event.getY());
					// The tap is mapped back to model space. The camera moves, and the event is
					// consumed, only if the point lies inside the app's bounding box; otherwise
					// false is returned.
					viewToModel(pos);
					MyApplication app = MyApplication.getInstance();
					RectF boundBox = app.calcBoundingBox();
					if(boundBox != null)
					{
						if(boundBox.contains(pos.x, pos.y))
						{
							// Put camera to this point
							float []newPos = new float[2];
							newPos[0] = pos.x; newPos[1] = pos.y;
							m_activity.set2DCameraPosition(newPos);
							invalidate();
							return true;
						}
					}
				}
				break;
			}
		}
		return false;
	}
}
