/*
 * Snapshot of the painter's rubber lines, vertex list, draw stage, anchor and vertex, which
 * UndoExecute writes back. The constructor stores the given references directly and passes subject
 * to Undo.
 */
package com.prisalor.myroom.pro;

import android.graphics.PointF;
import android.util.Pair;

import java.util.Vector;

public class RubberBandUndo extends Undo{
	
	// Undo data
	public Pair<PointF, PointF> 		mRubberLine;
	public Pair<PointF, PointF> 		mRubberLinePrev;
	/**
	 * Replaced by the constructor's argument, so this starting vector is discarded.
	 */
	public Vector<PointF> 				mVertices = new Vector<PointF>();
	public int							m_drawStage = 0;
	public PointF 						m_anchor;
	public PointF 						m_vertex;
	
	public RubberBandUndo(Pair<PointF, PointF> rubberLine, 
						  Pair<PointF, PointF> rubberLinePrev, 
						  Vector<PointF> vertices,
							 int drawStage, 
							 PointF anchor, 
							 PointF vertex, 
							 IUndo subject) {
		super(subject);
		
		mRubberLine = rubberLine;
		mRubberLinePrev = rubberLinePrev; 
		mVertices = vertices; 
		m_drawStage = drawStage;
		
		m_vertex = vertex;
		m_anchor = anchor;
	}
}
