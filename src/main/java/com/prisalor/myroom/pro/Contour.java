/*
 * Builds the room's outline from the wall segments that MyApplication holds. CalcContour splits
 * the walls where they cross, merges equal endpoints into vertices, and records which vertices
 * share a segment in an adjacency matrix. It then walks from the first vertex, choosing the
 * neighbour with the smallest turn each step, until it returns to that vertex. The resulting point
 * list in mContour is read through the small accessors, and it is also the input for triangulation
 * (triaContour) and for hit testing against edges (PointIntersectsEdge).
 */
package com.prisalor.myroom.pro;

import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;

import com.prisalor.myroom.pro.Viewer3D.EarCut;

import java.util.TreeSet;
import java.util.Vector;

public class Contour {
	
	final static String TAG = "MyRoom";
	
	// PLAN data
    MyApplication myApp;
    
    /**
     * Ordered outline points; after a successful CalcContour the last point repeats the first.
     */
    private Vector<PointF> mContour = new Vector<PointF>();	
    
	/**
	 * Returns true only when the walk gets back to the start vertex; on false, mContour may hold a
	 * partial walk or be empty.
	 */
	public boolean CalcContour()
	{
		myApp = MyApplication.getInstance();
		
		Vector<Pair<PointF, PointF>> allLines = new Vector<Pair<PointF, PointF>> ();
		
		int nLines = myApp.getNumWalls();
		
		for(int i=0;i<nLines;i++)
		{
			WallLocation wl = myApp.getWallLocationAt(i);
			PointF points[] = wl.m_points;
			PointF v1 = new PointF (points[0].x, points[0].y);
			PointF v2 = new PointF (points[1].x, points[1].y);
			Pair<PointF, PointF> line = new Pair<PointF, PointF>(v1,v2);
			allLines.add(line);
		}
		
		// Line segmentation
		nLines = allLines.size();
		for (int i=0;i<nLines;i++)
		{
			Pair<PointF, PointF> myLine = allLines.get(i);
			
			// TestIntersections may append split segments to allLines, so the bound is re-read
			// each pass and new pieces are tested too.
			myApp.TestIntersections(myLine, allLines);
			
			nLines = allLines.size();
		}
		
		//------------------------------------------------------------------
		// Here we have lines without intersections
		// Now we can delete duplicated lines and create graph connections
		//------------------------------------------------------------------
		
		
		mContour.clear();
		
		// The CompPoints comparator merges endpoints it treats as equal and fixes the vertex
		// order, so index 0 is the comparator's smallest point.
		TreeSet<PointF> vertexSet = new TreeSet<PointF>(new CompPoints()); 
		
		nLines = allLines.size();
		if (nLines == 0)
		{
			return false;
		}
		for(int iLine=0; iLine<nLines;iLine++)
		{
			Pair<PointF, PointF> line = allLines.get(iLine);
			vertexSet.add(line.first);
			vertexSet.add(line.second);
		}
		
		int nVertices = vertexSet.size();
		
		Vector<MyPoint> vertexVec = new Vector<MyPoint>();
		
		for (PointF point : vertexSet)
		{
			MyPoint v = new MyPoint(point);
			vertexVec.add(v);
		}
		
		// Symmetric adjacency matrix: m[a][b] == 1 when some segment joins vertices a and b.
		int m[][] = new int[nVertices][nVertices];
		
		for (int iLine = 0; iLine < nLines; iLine++)
		{
			Pair<PointF, PointF> line = allLines.get(iLine);
			
			MyPoint v1 = new MyPoint(line.first);
			MyPoint v2 = new MyPoint(line.second);
			
			// Looked up through MyPoint equality; both ends must resolve to a stored vertex or the
			// matrix write below fails.
			int i1 = vertexVec.indexOf(v1);
			int i2 = vertexVec.indexOf(v2);
			
			m[i1][i2] = 1;
			m[i2][i1] = 1;
		}
		
		
		// Start direction for measuring the first turn from vertex 0.
		float prevVector[] = {0,-1}; 
		int iCurVertex = 0;
		
		PointF prevPrevPoint = new PointF();
		
		float eps = 0.001f;
		
		while(iCurVertex != -1)
		{
		
			PointF point1 = vertexVec.get(iCurVertex);
			
			float minAngle = Float.MAX_VALUE;
			int iMinVertex = -1;
			
			
			for (int iVertex = 0; iVertex < nVertices; iVertex++)
			{
				if ( m[iCurVertex][iVertex] == 1)
				{	
					
					PointF point2 = vertexVec.get(iVertex);
					
					// Weight: the angle between lines
					float nextVector[] = new float[2];
					nextVector[0] = point2.x - point1.x;
					nextVector[1] = point2.y - point1.y;
					
					float angle = Utils.getAngle2D(prevVector, nextVector);
					// A zero angle is skipped, so a neighbour in the exact reference direction is
					// never chosen.
					if (angle != 0 && angle < minAngle)
					{
						minAngle = angle;
						iMinVertex = iVertex;
						
						// Ends up holding the chosen neighbour's point, which is used below to
						// build the next reference vector.
						prevPrevPoint.x = point2.x;
						prevPrevPoint.y = point2.y;
					}
				}
			}
			
			// Don't add the points on the lines
			if (iCurVertex == 0 || minAngle < 180-eps || minAngle > 180+eps)
			{
				mContour.add(point1);
			}
			
			iCurVertex = iMinVertex;
			if (iCurVertex == 0)
			{
				// prevPrevPoint is vertex 0's point here, so the outline is closed by repeating
				// its first point.
				mContour.add(prevPrevPoint);
				break;
			}
			
			// The reference for the next step is the vector from the chosen neighbour back to the
			// current point.
			prevVector[0] = point1.x - prevPrevPoint.x;
			prevVector[1] = point1.y - prevPrevPoint.y;
			
		}
		
		if (iCurVertex == -1)
		{
			Log.d(TAG,"Contour is not closed");
			return false;
		}
		else 
			return true;	
		
		
	}
	
	public void clear()
	{
		mContour.clear();
	}
	
	public void add(PointF point)
	{
		mContour.add(point);
	}
	
	public PointF get(int i)
	{
		return mContour.get(i);
	}
	
	public int size()
	{
		return mContour.size();
	}
	
	/**
	 * Copies the outline into a double array and returns the triangles that EarCut produces.
	 */
	public PointF[][] triaContour()
	{
		double[][] vertices = new double[mContour.size()][2];
		
		int nVertices = mContour.size();
		
		for (int i=0;i<nVertices;i++)
		{
			PointF v = mContour.get(i);
			vertices[i][0] = v.x;
			vertices[i][1] = v.y;
		}
		
		EarCut earCut = new EarCut(vertices);
		return earCut.run();
	}
	
	public boolean isEmpty()
	{
		return mContour.isEmpty();
	}

	
	/**
	 * Only pairs of consecutive points are tested; for an outline built by CalcContour the
	 * repeated last point makes this include the closing edge. A list with fewer than two points
	 * returns false.
	 */
	public boolean PointIntersectsEdge(PointF pt, float d)
	{
		Log.d(TAG,"PointOnEdge: pt="+pt.x+", "+pt.y);
		
		for( int i=0;i<mContour.size()-1;i++)
		{
			PointF start = mContour.get(i);
			PointF stop = mContour.get(i+1);
			PointF edge[] = {start,stop};
			
			Log.d(TAG,"PointOnEdge: edge=["+start.x+", "+start.y+"] ["+stop.x+", "+stop.y+"]");
			
			PointF proj = Utils.projPointToLine(edge, pt);
			
			float dist = Utils.getDistance(pt, proj);
			
			Log.d(TAG,"PointOnEdge: dist="+dist);
			
			// Being near the infinite line is not enough: the foot of the perpendicular must also
			// fall within the segment.
			if (dist < d)
			{
				Log.d(TAG,"PointOnEdge: dist = TRUE");
				
				if (Utils.isPointOnSegment(start, stop, proj))
				{
					Log.d(TAG,"PointOnEdge: project = TRUE");
					return true;
				}
				else
					Log.d(TAG,"PointOnEdge: project = FALSE");
			}
			
			
		}
		
	    return false;
	}	
	
}
